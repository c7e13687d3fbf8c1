/*
 * Moves a page's fullscreen content, such as video, into the fragment's customView container and
 * hides the given view. When fullscreen ends, it reverses both changes.
 */
package com.RALMEZA.ui.sub_menu0

import android.view.View
import android.webkit.WebChromeClient

@Suppress("DEPRECATION")
class OnViewCreatedWebChromeClient(private val fragment: menu09Fragment, private val hide: View) :
    WebChromeClient() {
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        fragment.bindingMpoplay.customView.visibility = View.VISIBLE
        // menu09Fragment passes the activity toolbar as hide, so the fullscreen content gets that
        // space too.
        hide.visibility = View.GONE
        fragment.bindingMpoplay.customView.addView(view)
    }
    /**
     * The added view is removed, so each fullscreen session starts from an empty customView.
     */
    override fun onHideCustomView() {
        super.onHideCustomView()
        fragment.bindingMpoplay.customView.removeAllViews()
        fragment.bindingMpoplay.customView.visibility = View.GONE
        hide.visibility = View.VISIBLE
    }
}
