/*
 * Handles two WebView events. It sends links with some app schemes to an external app through
 * ACTION_VIEW. It answers HTTP auth challenges from proxyHost with the proxy credentials.
 * menu09Fragment sets proxyHost inside apply, right where it creates the client, before getData
 * loads a page.
 */
package com.RALMEZA.ui.sub_menu0

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class OnViewCreatedWebViewClient(private val username: Any, private val password: Any, val fragment: menu09Fragment) : WebViewClient() {

    /**
     * Null or empty matches no host, so every challenge then takes the default handling.
     */
    var proxyHost: String? = null
    override fun onReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String
    ) {
        val expectedHost = proxyHost
        // The comparison ignores case, so a host that differs only in letter case still gets the
        // credentials.
        if (!expectedHost.isNullOrEmpty() && host.equals(expectedHost, ignoreCase = true)) {
            // username and password are raw JSON values from the config, so toString gives the
            // text sent.
            handler.proceed(username.toString(), password.toString())
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The !! throws NullPointerException if the framework passes a null request.
        val url = request!!.url.toString()
        // The facebook check matches the text anywhere in the URL; the others are schemes.
        return if (url.startsWith("whatsapp:") ||
            url.contains("facebook") ||
            url.startsWith("line:") ||
            url.startsWith("mailto:") ||
            url.startsWith("tel:") ||
            url.startsWith("tg:")) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try {
                fragment.startActivity(intent)
                // true tells the WebView the URL is handled, so it does not load the URL itself.
                true
            } catch (e: ActivityNotFoundException) {
                // No app takes the link, so the WebView loads it.
                false
            }
        } else {
            false
        }
    }
}
