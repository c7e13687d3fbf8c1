/*
 * Shows a web page in a WebView whose colours, toast texts, proxy and target address all come from
 * a remote JSON config. When the view is created the config is fetched with a bearer token and
 * branch and currency headers. On success the callback logs an analytics event, wires the
 * activity's refresh button, tints the progress bar, installs a back-key handler, sets or clears
 * the WebView proxy, and attaches the web and chrome clients. Only then does getData fetch the
 * config again and load the page URL, so the proxy and clients are in place before the first page
 * request. A failed fetch leaves the WebView blank.
 */
package com.RALMEZA.ui.sub_menu1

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
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.qwerty.databinding.FragmentMenu17Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

/**
 * Must be hosted in MainActivity: the config callback casts its context to it to find the refresh
 * button and the toolbar.
 */
class menu17Fragment : Fragment() {

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Assigned in onCreateView and read later inside network callbacks and WebView listeners.
     */
    internal lateinit var bindingMpoplay: FragmentMenu17Binding

    // Design of Back Button
    private var mBackPressed: Long = 0
    /**
     * mBackPressed starts at 0, so the first back press with no page history compares against 0 +
     * 500 and always shows the toast instead of leaving.
     */
    private val TIME_INTERVAL = 500 // # milliseconds, desired time passed between two back presses.

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        bindingMpoplay = FragmentMenu17Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Initialize Firebase Analytics.
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView

        // Webview Settings
        webView.settings.apply {
            javaScriptEnabled = true                    // Enable JavaScript
            setSupportZoom(false)                       // Not support
            domStorageEnabled = true                    // Enable DOM Storage
            webView.setBackgroundColor(Color.TRANSPARENT)      // Set a Background Transparent
            allowFileAccess = true                      // Allowing File Access
            allowContentAccess = true                   // Allowing Content Access
            useWideViewPort = true                      // Web View in Screen Size
            loadWithOverviewMode = true                 // Web View in Screen Size
            loadsImagesAutomatically = true             // Loading Image
        }
        // The response arrives asynchronously and may come after the fragment is detached. The
        // isAdded check stops the callback before requireActivity, context or the binding are
        // used.
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Failure -> {} // Without the config the page stays empty.
                    is Result.Success -> {
                        // Assumes data, proxy, menu, color and toast are all present.
                        // getJSONObject, getJSONArray and get throw a JSONException when a key or
                        // index is missing.
                        val data = result.get().obj().getJSONObject("data")

                        //get proxy data from API
                        val ip = data.getJSONObject("proxy").get("ip")
                        // The proxy values are kept as raw JSON values and turned into text later
                        // through string templates, for the proxy rule and the auth check.
                        val port = data.getJSONObject("proxy").get("port")
                        val username = data.getJSONObject("proxy").get("username")
                        val password = data.getJSONObject("proxy").get("password")

                        //get value name from API
                        val menu = data.getJSONArray("menu")
                        val progressBar = data.getJSONObject("color").get("progress_bar")
                        val refreshButton = data.getJSONObject("toast").get("refresh_button")
                        val backButton = data.getJSONObject("toast").get("back_button")

                        //get value name from API
                        val submenu = menu.getJSONObject(2).get("sub_menu")
                        // The name, url and proxy flag all come from the same entry: index 6 of
                        // the inner menu array of the menu at index 2.
                        val name = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(6).get("name")

                        //send data to Analytics
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            // String templates turn any JSON value into text, so a JSON null is
                            // logged as its string form rather than being skipped.
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$submenu")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$name")
                        }

                        //Refresh Button Function
                        val refreshBtn = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        // Each successful config fetch replaces the activity's refresh listener,
                        // so the fragment that loaded last owns the button.
                        refreshBtn.setOnClickListener {
                            webView.reload()
                            val myToast = Toast(requireActivity())
                            showCustomToast(
                                myToast,
                                "$refreshButton",
                                requireActivity()
                            )
                            // Clearing first means a press during a running spin restarts the
                            // rotation from 0 degrees.
                            refreshBtn.clearAnimation()
                            // The pivot is half the width and height in pixels, which is the
                            // centre of the button itself.
                            val rotateAnimation = RotateAnimation(
                                0f, 360f,
                                (refreshBtn.width / 2).toFloat(),
                                (refreshBtn.height / 2).toFloat()
                            )
                            rotateAnimation.fillAfter = true
                            // repeatCount 2 gives three turns of 1000 ms each, about 3 seconds per
                            // press. fillAfter keeps the final 360-degree angle, which looks the
                            // same as the start.
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            refreshBtn.startAnimation(rotateAnimation)
                        }

                        // add progress bar color
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor("$progressBar"),
                                BlendModeCompat.SRC_IN
                            )

                        //---- when Back Button clicks ----
                        webView.requestFocus()
                        // The WebView has to hold focus, requested just above, for this listener
                        // to receive the back key.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Both DOWN and UP events arrive for one press. Acting only on UP
                                // makes each press navigate or count once.
                                if (event.action == KeyEvent.ACTION_UP) {
                                    if (webView.canGoBack()) {
                                        webView.goBack()
                                        return@setOnKeyListener true
                                    } else {
                                        // Design of Back Button
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            // Reached when the previous back press was less than
                                            // TIME_INTERVAL ago. It relaunches MainActivity with
                                            // FLAG_ACTIVITY_CLEAR_TOP and a LOGOUT extra, then
                                            // finishes the current activity.
                                            val intent = Intent(activity, MainActivity::class.java)
                                            intent.flags =
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP // If set, and the activity being launched is already running in the current task
                                            intent.putExtra("LOGOUT", true)
                                            startActivity(intent)
                                            requireActivity().finish()
                                            return@setOnKeyListener false
                                        } else {
                                            val myToast = Toast(requireActivity())
                                            showCustomToast(
                                                myToast,
                                               "$backButton",
                                                requireActivity()
                                            )
                                        }
                                        // Records every back press that finds no page to go back
                                        // to, whether it exits or not. For example, presses at
                                        // 10000 and 10400 exit because 10500 > 10400, while
                                        // presses at 10000 and 10700 show the toast twice.
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                }
                            }
                            // Consumes every back-key event, DOWN included, so the activity's own
                            // back handling never sees it. Other keys return false and reach the
                            // WebView.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        //----- CHANGE PROXY FUNCTION ------
                        if (menu.getJSONObject(2).getJSONArray("menu").getJSONObject(6).get("proxy") == true) {
                            // Only a JSON boolean true turns the override on. The rule routes
                            // through ip:port first, and addDirect lets hosts fall back to a
                            // direct connection. ProxyController applies the setting to all
                            // WebViews in the app, not only this one.
                            val config = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()

                            ProxyController.getInstance().setProxyOverride(config,
                                { /* do nothing */ }
                                ,
                                { /* do nothing */ }
                            )
                        } else {
                            //use basic proxy of this android
                            ProxyController.getInstance().clearProxyOverride(
                                { /* do nothing */ }
                                ,
                                { /* do nothing */ }
                            )
                        }

                        // ------ WebView Client ------
                        webView.webViewClient = object : WebViewClient() {

                            // ***** Handling Authentications START *****
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Proxy credentials are given only when the challenging host text
                                // equals the configured ip. Other hosts go to the default
                                // WebViewClient handling, which cancels the request.
                                if (host == "$ip") {
                                    handler.proceed("$username", "$password")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            // ***** Handling Authentications END *****


                            // ----- INTENT -----
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request!!.url.toString()
                                if (url.startsWith("whatsapp:") || url.contains("facebook") ||
                                    url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // If no installed app can handle the intent, the exception is
                                    // swallowed and the code falls through to return false, so the
                                    // WebView tries the URL itself.
                                    try {
                                        startActivity(intent)
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                                // Returning false lets the WebView load the URL normally.
                                return false
                            }
                        }

                        // Looked up once here and captured by the chrome client, which hides and
                        // shows it around fullscreen video.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {

                            // ------ VIDEO -----
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                // The video view from the page is shown inside the customView
                                // container, with the toolbar hidden. onHideCustomView reverses
                                // each of these steps.
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing all children drops the video view that onShowCustomView
                                // added, before the container is hidden.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last, so the page loads only after the proxy, auth handling and
                        // URL interception above are set up.
                        getData()
                    }
                }

            }
    }

    // ***** Getting Data FROM API For the First Time START *****
    private fun getData() {
        // Requests the same config as onViewCreated, with the same token and headers, but reads
        // only the page URL from it.
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {} // Without the config the page stays empty.
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        val url = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(6).get("url")
                        // Called before loadUrl, so it clears the entries recorded up to now. The
                        // page loaded next starts the history that the back handler's canGoBack
                        // check walks.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl("$url")
                    }
                }
            }
    }
    // ***** Getting Data FROM API For the First Time END *****


}
