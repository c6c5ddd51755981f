/*
 * Runs the passcode screen as a small state machine over Step. VERIFY checks the stored passcode,
 * NEW takes a candidate, and CONFIRM requires the same entry again before storing it. One form
 * view is reused for every step, and in settings mode it gives way to an options panel (change,
 * turn off, expiration). Outside settings mode the activity finishes with RESULT_OK at once when
 * no passcode is set, and back moves the whole task to background instead of revealing the screens
 * below. All storage goes through PassCodeSettings.
 */
package com.zalvono.sylibx.passcode.ui

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.sylibx.passcode.R
import com.zalvono.sylibx.passcode.utils.PassCodeSettings

/**
 * Asks for the passcode and finishes with RESULT_OK once it is right; back sends the task to
 * background instead. With extra [EXTRA_MODE] = [MODE_SETTINGS] (the settings entry) it asks for
 * the current passcode, if any, then offers to change or turn it off and the expiration; with no
 * passcode it sets one (entered twice) first.
 */
class PassCodeActivity : AppCompatActivity() {

    private enum class Step { VERIFY, NEW, CONFIRM }

    private var isSettingsMode = false
    private lateinit var step: Step
    /**
     * This holds the candidate entered at NEW, which the CONFIRM entry must equal.
     */
    private var newPassCode: String? = null

    private lateinit var form: View
    private lateinit var options: View
    private lateinit var message: TextView
    private lateinit var input: EditText
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isSettingsMode = intent.getStringExtra(EXTRA_MODE) == MODE_SETTINGS
        // The method returns before setContentView, so the lateinit views stay unset and nothing
        // else here runs in that case.
        if (!isSettingsMode && !PassCodeSettings.passCodeEnable) {
            // nothing to enter
            succeed()
            return
        }
        setContentView(R.layout.activity_pass_code)
        form = findViewById(R.id.passcode_form)
        options = findViewById(R.id.passcode_options)
        message = findViewById(R.id.passcode_message)
        input = findViewById(R.id.passcode_input)
        error = findViewById(R.id.passcode_error)
        findViewById<View>(R.id.passcode_button).setOnClickListener { submit() }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) submit()
            // Only done is consumed; other actions keep their default handling.
            actionId == EditorInfo.IME_ACTION_DONE
        }
        if (isSettingsMode) {
            setUpOptions()
        } else {
            // This is registered only outside settings mode; from settings, back simply closes the
            // activity.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    moveTaskToBack(true)
                }
            })
        }
        // Settings mode without a passcode starts at NEW, so a passcode is set before the options
        // appear.
        showStep(if (PassCodeSettings.passCodeEnable) Step.VERIFY else Step.NEW)
    }

    private fun setUpOptions() {
        findViewById<View>(R.id.passcode_change).setOnClickListener { showStep(Step.NEW) }
        findViewById<View>(R.id.passcode_turn_off).setOnClickListener {
            // Turning the passcode off finishes without setting a result.
            PassCodeSettings.clearPassCode()
            finish()
        }
        val minutes = resources.getIntArray(R.array.passcode_expiration_minutes)
        val group = findViewById<RadioGroup>(R.id.passcode_expiration)
        // Each button's id is its index plus 1, so index 0 gets id 1.
        resources.getStringArray(R.array.passcode_expiration_entries).forEachIndexed { i, label ->
            group.addView(RadioButton(this).also { it.id = i + 1; it.text = label })
        }
        // When the stored minutes are, for example, at index 2, button id 3 is checked. A stored
        // value missing from the array gives indexOf -1, so id 0, which matches no button.
        group.check(minutes.indexOf(PassCodeSettings.getPassCodeExpiration()) + 1)
        // The id maps back by subtracting 1, so id 3 stores minutes[2]. The listener is set after
        // check(), so the initial selection is not written back.
        group.setOnCheckedChangeListener { _, id -> PassCodeSettings.setPassCodeExpiration(minutes[id - 1]) }
    }

    private fun showStep(next: Step) {
        step = next
        form.visibility = View.VISIBLE
        options.visibility = View.GONE
        message.setText(
            when (next) {
                Step.VERIFY -> R.string.passcode_enter
                Step.NEW -> R.string.passcode_enter_new
                Step.CONFIRM -> R.string.passcode_confirm_new
            }
        )
        // Every step starts with an empty field.
        input.setText("")
    }

    private fun showError(resId: Int) {
        error.setText(resId)
        error.visibility = View.VISIBLE
        // The entry is cleared but the step is kept, so the user retries the same step.
        input.setText("")
    }

    private fun submit() {
        val code = input.text.toString()
        error.visibility = View.GONE
        when (step) {
            Step.VERIFY -> when {
                !PassCodeSettings.checkPassCode(code) -> showError(R.string.passcode_error_wrong)
                isSettingsMode -> showOptions()
                else -> succeed()
            }
            // The length is checked here because setPassCode requires at least MIN_LENGTH and
            // would throw otherwise.
            Step.NEW -> if (code.length < PassCodeSettings.MIN_LENGTH) {
                showError(R.string.passcode_error_too_short)
            } else {
                newPassCode = code
                showStep(Step.CONFIRM)
            }
            Step.CONFIRM -> if (code != newPassCode) {
                // showStep runs first because it resets the message and field; showError then
                // shows the mismatch on the NEW step, so both entries are asked for again.
                showStep(Step.NEW)
                showError(R.string.passcode_error_mismatch)
            } else {
                // This is reached only in settings mode, since outside it, with no passcode set,
                // onCreate has already finished.
                PassCodeSettings.setPassCode(code)
                showOptions()
            }
        }
    }

    private fun showOptions() {
        form.visibility = View.GONE
        options.visibility = View.VISIBLE
    }

    private fun succeed() {
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val EXTRA_MODE = "com.zalvono.sylibx.passcode.mode"
        const val MODE_SETTINGS = "settings"
    }
}
