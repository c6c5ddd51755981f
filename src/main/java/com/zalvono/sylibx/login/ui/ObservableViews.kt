package com.zalvono.sylibx.login.ui

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Small one- and two-way links between the view model's ObservableFields and the sign-in views,
// in place of generated data-binding code. Each link lasts until the owner is destroyed.

/**
 * Calls [onChange] with the field's value now and on every change (on the main thread) until
 * [owner] is destroyed.
 */
internal fun <T> ObservableField<T>.observe(owner: LifecycleOwner, onChange: (T?) -> Unit) {
    val mainHandler = Handler(Looper.getMainLooper())
    val callback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onChange(get())
            } else {
                mainHandler.post {
                    if (owner.lifecycle.currentState != Lifecycle.State.DESTROYED) onChange(get())
                }
            }
        }
    }
    onChange(get())
    addOnPropertyChangedCallback(callback)
    owner.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                removeOnPropertyChangedCallback(callback)
                source.lifecycle.removeObserver(this)
            }
        }
    })
}

/**
 * Two-way: the text follows the field and the field follows what the user types.
 */
internal fun EditText.bindText(owner: LifecycleOwner, field: ObservableField<String>) {
    field.observe(owner) { value ->
        val newText = value.orEmpty()
        if (text.toString() != newText) {
            setText(newText)
            setSelection(newText.length)
        }
    }
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            val newValue = s?.toString().orEmpty()
            if (field.get() != newValue) field.set(newValue)
        }
    })
}

/**
 * Two-way: the check mark follows the field and the field follows the user's taps.
 */
internal fun CompoundButton.bindChecked(owner: LifecycleOwner, field: ObservableField<Boolean>) {
    field.observe(owner) { value ->
        val checked = value == true
        if (isChecked != checked) isChecked = checked
    }
    setOnCheckedChangeListener { _, checked ->
        if (field.get() != checked) field.set(checked)
    }
}

/**
 * Shown while the field is true, gone otherwise.
 */
internal fun View.bindVisible(owner: LifecycleOwner, field: ObservableField<Boolean>) {
    field.observe(owner) { visibility = if (it == true) View.VISIBLE else View.GONE }
}

/**
 * Enabled while the field is false (e.g. a button while nothing is processing).
 */
internal fun View.bindEnabledUnless(owner: LifecycleOwner, field: ObservableField<Boolean>) {
    field.observe(owner) { isEnabled = it != true }
}

/**
 * Shows the field's text, and is gone while it is empty.
 */
internal fun TextView.bindMessage(owner: LifecycleOwner, field: ObservableField<String>) {
    field.observe(owner) { value ->
        text = value.orEmpty()
        visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
