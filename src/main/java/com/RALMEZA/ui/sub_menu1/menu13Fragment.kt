/*
 * Shows a web page in a WebView whose setup comes from a JSON document fetched from API.url, sent
 * with a bearer token and branch and currency headers. The first response drives everything else:
 * it logs an analytics event, wires the activity's refresh button, tints the progress bar,
 * installs back-key handling, sets or clears a proxy override and installs the WebView clients.
 * Only then does getData fetch the same endpoint again and load the URL taken from the third entry
 * under the third menu item. If either request fails, nothing is set up or loaded.
 */
package com.RALMEZA.ui.sub_menu1

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.qwerty.databinding.FragmentMenu13Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu13Fragment : Fragment() {

    /**
     * Set in onCreateView and read later from the network callbacks, which arrive after the view
     * exists.
     */
    lateinit var bindingMpoplay: FragmentMenu13Binding

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Passing false leaves attaching the root to the fragment manager.
        bindingMpoplay =FragmentMenu13Binding.inflate(inflater,container,false)
        return bindingMpoplay.root
    }

    private lateinit var analytics: FirebaseAnalytics

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // Assigned before the request starts so the response callback can log to it.
        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView
        // JavaScript and DOM storage are enabled for the page; zoom is turned off.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // A transparent background lets the fragment's layout show through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // Parsing the config depends on its nested layout: a missing key makes the org.json
        // getters throw JSONException.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId,
                "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
            if (!isAdded) return@responseJson
            // On Failure nothing is configured and getData is never called, so the WebView stays
            // blank.
            when (result) {
                is Result.Success -> {
                    val json = result.get().obj().getJSONObject("data")
                    // Values are read with get, so they stay untyped Objects and become text only
                    // through the string templates below.
                    val ip = json.getJSONObject("proxy").get("ip")
                    val port = json.getJSONObject("proxy").get("port")
                    val username = json.getJSONObject("proxy").get("username")
                    val password = json.getJSONObject("proxy").get("password")
                    val menu = json.getJSONArray("menu")
                    val progressBarBT = json.getJSONObject("color").get("progress_bar")
                    val refreshButton = json.getJSONObject("toast").get("refresh_button")
                    val backButton = json.getJSONObject("toast").get("back_button")
                    // Index 2 picks the third menu entry; its "menu" array's index 2 is the item
                    // this fragment shows.
                    val subMenu = menu.getJSONObject(2).get("sub_menu")
                    val itemName = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(2).get("name")

                    //Firebase
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        // String templates turn JSONObject.NULL into the text "null" rather than
                        // failing.
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, "$subMenu")
                        param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")
                    }

                    // The refresh button belongs to the activity layout, so each time this view is
                    // created it replaces that button's click listener.
                    val refreshView = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshView.setOnClickListener {
                            webView.reload()
                            val toastSt = Toast(requireActivity())
                            showCustomToast(toastSt,"$refreshButton",requireActivity())
                            refreshView.clearAnimation()
                            // The pivot is the view's centre in its own pixels, measured at click
                            // time. With repeatCount 2 the view turns three times, three seconds
                            // in all.
                            val doAnimations = RotateAnimation(
                                0.0f,
                                360.0f,
                                (refreshView.width / 2).toFloat(),
                                (refreshView.height / 2).toFloat()
                            )
                            // fillAfter keeps the final 360-degree pose, which looks the same as
                            // the start.
                            doAnimations.fillAfter = true
                            doAnimations.repeatCount = 2
                            doAnimations.duration = 1000
                            refreshView.startAnimation(doAnimations)
                    }
                    // Color.parseColor throws IllegalArgumentException if progress_bar is not a
                    // colour string it recognises.
                    bindingMpoplay.progressBar.indeterminateDrawable.setColorFilter(
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor("$progressBarBT"),
                            BlendModeCompat.SRC_IN
                        )
                    )

                    // Focus is needed so key events reach the WebView's key listener.
                    webView.requestFocus()
                    // Only the key-up of Back acts; the key-down is consumed by the last line so
                    // it does nothing on its own.
                    webView.setOnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                            if (webView.canGoBack()) {
                                webView.goBack()
                            } else {
                                // With TIME_INTERVAL 500: a press at t shows the toast and stores
                                // t; a second press at t+300 gives t+500 > t+300 and restarts the
                                // activity, while one at t+600 shows the toast again and stores
                                // t+600.
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()){
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        // The activity is finishing here, so the return value no
                                        // longer changes anything.
                                        return@setOnKeyListener false
                                } else {
                                    val toast = Toast(requireActivity())
                                    showCustomToast(toast,"$backButton",requireActivity())
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            return@setOnKeyListener true
                        }
                        // Back key-down events are consumed; every other key is passed on.
                        keyCode == KeyEvent.KEYCODE_BACK
                    }
                    //Proxy
                    val useProxy = menu.getJSONObject(2).getJSONArray("menu")
                            .getJSONObject(2).get("proxy") == true
                    // Only a JSON Boolean true enables the proxy; a string "true" compares
                    // unequal.
                    if (useProxy)
                    {
                        // Traffic goes through ip:port, and addDirect adds a direct connection as
                        // the fallback rule.
                        val proxyConfig = androidx.webkit.ProxyConfig.Builder()
                            .addProxyRule("$ip:$port")
                            .addDirect()
                            .build()
                        // The override applies to every WebView in the process. The empty executor
                        // lambda drops the completion runnable, so the listener never runs.
                        androidx.webkit.ProxyController.getInstance().setProxyOverride(
                            proxyConfig,
                            {},
                            {}
                        )
                    } else {
                        // Clearing removes any override left from an earlier setup when this item
                        // has no proxy.
                        androidx.webkit.ProxyController.getInstance().clearProxyOverride(
                            {},
                            {}
                        )
                    }
                    //Loading
                    webView.webViewClient = object : WebViewClient() {
                        override fun onReceivedHttpAuthRequest(
                            view: WebView?,
                            handler: HttpAuthHandler,
                            host: String?,
                            realm: String?
                        ) {
                            // Proxy credentials are given only when the challenging host matches
                            // the proxy ip, with or without the port.
                            if (useProxy && (host == "$ip" || host == "$ip:$port")) {
                                handler.proceed("$username","$password")
                            } else {
                                // The default WebViewClient behaviour cancels the auth request.
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?, request: WebResourceRequest
                        ): Boolean {
                            val url: String = request.url.toString()
                            // These schemes, and any URL containing "facebook" even over https,
                            // are handed to an external app.
                            if (url.startsWith("whatsapp:")
                                || url.contains("facebook")
                                || url.startsWith("line:")
                                || url.startsWith("mailto:")
                                || url.startsWith("tel:")
                                || url.startsWith("tg:")
                            ) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                // If no app can handle the intent, the exception is swallowed and
                                // the method falls through to false, so the WebView tries to load
                                // the URL itself.
                                try {
                                    startActivity(intent)
                                    return true
                                } catch (e: ActivityNotFoundException) {
                                }
                            }
                            return false
                        }
                    }
                    // The toolbar is looked up once here and hidden while full-screen content is
                    // shown.
                    val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                    webView.webChromeClient = object : WebChromeClient() {
                        override fun onShowCustomView(view: View?, callback: CustomViewCallback) {
                            super.onShowCustomView(view, callback)
                            // Full-screen content, such as video, is placed in customView over the
                            // page.
                            bindingMpoplay.customView.visibility = View.VISIBLE
                            toolbar.visibility = View.GONE
                            bindingMpoplay.customView.addView(view)
                        }
                        override fun onHideCustomView() {
                            super.onHideCustomView()
                            // Reverses onShowCustomView: empties the container, hides it and
                            // brings back the toolbar.
                            bindingMpoplay.customView.removeAllViews()
                            bindingMpoplay.customView.visibility = View.GONE
                            toolbar.visibility = View.VISIBLE
                        }
                    }
                    // Called last, so the page loads with the proxy and both clients already set.
                    getData()
                }

                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }
        }
    }
    /**
     * Starting at 0 means the first Back press always shows the toast, since 0 + 500 is far below
     * the current time.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 500 // milliseconds
    /**
     * Issues the same request a second time, only to read the page URL; failures leave the page
     * empty.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId,
                "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                if (result is Result.Success) {
                    val json = result.get().obj().getJSONObject("data")
                    // Same path as the item read in onViewCreated, ending at its "url" field.
                    val url = json.getJSONArray("menu").getJSONObject(2).getJSONArray("menu").getJSONObject(2).get("url")

                    // Clearing history first means canGoBack cannot return to pages visited before
                    // this load.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl("$url")

                } else if (result is Result.Failure) {
                    // Without the config the page stays empty.
                }
            }
    }
}
