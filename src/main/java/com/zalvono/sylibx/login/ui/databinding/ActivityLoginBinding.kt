package com.zalvono.sylibx.login.ui.databinding

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentContainerView
import com.zalvono.sylibx.login.ui.R

/**
 * The binding of layout activity_login, written by hand as the data-binding compiler would
 * (the layout has no variables). Made by androidx.databinding.DataBinderMapperImpl for a root
 * view tagged "layout/activity_login_0".
 */
class ActivityLoginBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 0) {

    val toolbar: Toolbar = ViewCompat.requireViewById(root, R.id.toolbar)

    val navHost: FragmentContainerView = ViewCompat.requireViewById(root, R.id.nav_host)

    init {
        // As generated bindings do: the layout tag has served its purpose once bound.
        root.tag = null
        setRootTag(root)
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun executeBindings() {}

    override fun invalidateAll() {
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = false

    companion object {
        const val LAYOUT_TAG = "layout/activity_login_0"
    }
}
