/*
 * Shows one web page in a WebView, with its address, proxy, colours and toast texts taken from a
 * JSON configuration fetched from the API. onViewCreated applies fixed WebView settings and then
 * requests the configuration. Only on success does it wire the activity's refresh button, the
 * back-key handling, the proxy override, and the page and fullscreen clients. Its last step calls
 * getData, which fetches the same configuration again and loads the page URL from it. Both
 * requests read entry 1 of the inner "menu" array inside entry 2 of the top-level "menu" array, so
 * that position must hold this screen's item.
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
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu12Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosted by MainActivity: it casts its context to that class to reach the toolbar and the refresh
 * button in the activity layout.
 */
class menu12Fragment : Fragment() {
    /**
     * Set in onCreateView and read by every later callback, so those callbacks rely on
     * onCreateView having run first.
     */
    lateinit var bindingMpoplay: FragmentMenu12Binding
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press can never count as the second of a pair.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the double back press: a second press must come less than 500 ms
     * after the first.
     */
    private val TIME_INTERVAL = 500
    /**
     * Assigned at the start of onViewCreated, before the configuration response that logs to it.
     */
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bindingMpoplay = FragmentMenu12Binding.inflate(inflater, container, false)
        // The WebView setup in onViewCreated has its own request, and its response starts the
        // page URL's request once the proxy override and clients are set.
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // Transparent, so the fragment's own background shows wherever the page draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // Configuration request sent with the bearer token and the branch and currency headers.
        // The callback does all remaining setup, so a failed request leaves the WebView configured
        // but with no page, proxy or handlers.
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Success -> {
                        // Every lookup below uses org.json getters, which throw JSONException when
                        // a key or index is missing, so the configuration must contain all of
                        // these fields.
                        val data = result.get().obj().getJSONObject("data")
                        val ipProxy = data.getJSONObject("proxy").get("ip")
                        val portProxy = data.getJSONObject("proxy").get("port")
                        val user = data.getJSONObject("proxy").get("username")
                        val pass = data.getJSONObject("proxy").get("password")
                        val jsonMenu: JSONArray = data.getJSONArray("menu")
                        val progressBar = data.getJSONObject("color").get("progress_bar")
                        val refreshToast = data.getJSONObject("toast").get("refresh_button")
                        val backToast = data.getJSONObject("toast").get("back_button")
                        // Index 2 of "menu" and index 1 of its inner "menu" select this screen's
                        // item. The same path is used for the proxy flag below and, in getData,
                        // for the URL.
                        val sub_menu12 = jsonMenu.getJSONObject(2).get("sub_menu")
                        val name = jsonMenu.getJSONObject(2).getJSONArray("menu").getJSONObject(1).get("name")
                        // Logs which item was opened, with the section's sub_menu value as the
                        // content type and the item's name.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, sub_menu12.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, name.toString())
                        }
                        // The refresh button lives in the activity layout, so each creation of
                        // this fragment replaces its click listener.
                        val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload() // Call the reload() method here
                            Toast(requireActivity()).showCustomToast(refreshToast.toString(), requireActivity())
                            // Clearing first restarts the spin when the button is tapped again
                            // mid-animation.
                            refreshButton.clearAnimation() // Clear the previous animation
                            // Create a rotation animation
                            val rotationAnimation = RotateAnimation(
                                0F,
                                360F,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            // Set the animation properties
                            rotationAnimation.fillAfter = true
                            // Two repeats after the first run give three full turns, 3000 ms in
                            // total. The pivot is the view's centre in pixels, for example 24,24
                            // for a 48×48 button.
                            rotationAnimation.repeatCount = 2
                            rotationAnimation.duration = 1000
                            refreshButton.startAnimation(rotationAnimation) // Start the animation on the refresh button
                        }
                        // Color.parseColor accepts forms such as "#RRGGBB" and throws
                        // IllegalArgumentException otherwise. SRC_IN paints the spinner's shape in
                        // that single colour.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(progressBar.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        // A View.OnKeyListener only receives key events while its view holds
                        // focus, so the back handling below depends on this call.
                        webView.requestFocus()
                        webView.setOnKeyListener { v, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Page history is used up first. The exit path is reached only
                                // from the first page, since getData clears history before
                                // loading.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                } else {
                                    // Check if the back button was pressed twice within TIME_INTERVAL milliseconds.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // MainActivity is brought back with CLEAR_TOP and the
                                        // LOGOUT extra, and the current activity is finished.
                                        val mainIntent = Intent(activity, MainActivity::class.java)
                                        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        mainIntent.putExtra("LOGOUT", true)
                                        startActivity(mainIntent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    }
                                    Toast(requireActivity()).showCustomToast(backToast.toString(), requireActivity())
                                    mBackPressed = System.currentTimeMillis()
                                }
                                // Returning true for this and the other back events keeps them out
                                // of the WebView's own handling; every other key goes on to it.
                                return@setOnKeyListener true
                            }
                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                        // The raw value is compared with Kotlin true, so only a JSON boolean true
                        // turns the proxy on. A string such as "true" does not.
                        if (jsonMenu.getJSONObject(2).getJSONArray("menu").getJSONObject(1)
                                .get("proxy") == true
                        ) {
                            // The rule is "ip:port" from the configuration, with a direct
                            // connection listed after it.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("${ipProxy}:${portProxy}").addDirect()
                                .build()
                            // ProxyController sets the override for the app's WebViews, not only
                            // this one. Nothing here waits for it to take effect before getData
                            // starts the page load.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, { }, { })
                        } else {
                            // Clearing keeps an override set earlier from applying to this page.
                            ProxyController.getInstance().clearProxyOverride({ }, { })
                        }
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials go only to a challenge whose host equals the proxy
                                // IP, ignoring case. Any other host gets the default handling.
                                if (host.equals(ipProxy.toString(), ignoreCase = true)) {
                                    handler.proceed(user.toString(), pass.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }

                            }

                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request!!.url.toString()
                                // These checks are prefix tests and one substring test, so any URL
                                // containing "facebook" anywhere is handed to another app rather
                                // than loaded here, unless no app takes it.
                                if (url.startsWith("whatsapp:") || url.contains("facebook") ||
                                    url.startsWith("line:") || url.startsWith("mailto:")|| url.startsWith("tel:") ||
                                    url.startsWith("tg:")) {
                                    // The URL is handed to whichever app handles it. On
                                    // ActivityNotFoundException, execution falls through to return
                                    // false.
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try {
                                        startActivity(intent)
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                                // Returning false lets the WebView load the URL itself.
                                return false
                            }
                        }
                        // The activity's toolbar is hidden while a fullscreen custom view is shown
                        // and restored when that view ends.
                        val toolbar = (context as MainActivity).
                        findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            // Called when the page asks for fullscreen, for example for a video.
                            // The container is shown and the page's view is placed in it.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.isVisible = true
                                toolbar.isGone = true
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // The added view is removed and the container hidden again.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.isGone= true
                                toolbar.isVisible = true
                            }
                        }
                        // Called only after the proxy and both clients above are in place.
                        getData()
                    }

                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }
    /**
     * Repeats the configuration request with the same headers and loads the page URL read from the
     * same menu position.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when(result) {
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        val jsonMenu1: JSONArray = data.getJSONArray("menu")
                        val jsonMenu2: JSONObject = jsonMenu1.getJSONObject(2)
                        val jsonMenu3: JSONArray = jsonMenu2.getJSONArray("menu")
                        val jsonMenu4: JSONObject = jsonMenu3.getJSONObject(1)
                        val url = jsonMenu4.get("url")
                        // Clearing history first makes the loaded page the start of history. On
                        // that page canGoBack is false, so the back key goes to the double-press
                        // exit path.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }
}
