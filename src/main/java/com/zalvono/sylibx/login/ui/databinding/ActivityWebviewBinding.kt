/*
 * Holds typed references to the views of activity_webview so callers need no id lookups. inflate
 * creates the layout and can attach it to a parent, while bind only looks up views in an existing
 * root. Every lookup throws when an id is missing, so a layout mismatch fails at bind time instead
 * of as a null later.
 */
package com.zalvono.sylibx.login.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.zalvono.sylibx.login.ui.R

/**
 * The view binding of layout activity_webview, written by hand as the view-binding generator
 * would.
 */
class ActivityWebviewBinding private constructor(
    private val rootView: LinearLayout,
    val imgClose: ImageView,
    val imgIcon: ImageView,
    val toolbarTitle: TextView,
    val toolbarUrl: TextView,
    val progress: ProgressBar,
    val webView: WebView,
    val popupLayout: FrameLayout,
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityWebviewBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityWebviewBinding {
            // Inflating without attaching returns the layout's own root rather than the parent.
            // The parent still supplies layout params, and attaching is then done by hand.
            val root = inflater.inflate(R.layout.activity_webview, parent, false)
            if (attachToParent) {
                parent?.addView(root)
            }
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityWebviewBinding {
            // The root must be a LinearLayout or this cast throws ClassCastException.
            return ActivityWebviewBinding(
                rootView as LinearLayout,
                rootView.required(R.id.img_close),
                rootView.required(R.id.img_icon),
                rootView.required(R.id.toolbar_title),
                rootView.required(R.id.toolbar_url),
                rootView.required(R.id.progress),
                rootView.required(R.id.web_view),
                rootView.required(R.id.popup_layout),
            )
        }

        /**
         * This is requireViewById with the type inferred from the constructor parameter.
         */
        private fun <T : View> View.required(id: Int): T = ViewCompat.requireViewById(this, id)
    }
}
