/*
 * Shows a web page in a WebView whose setup comes from a remote JSON config, fetched with a
 * bearer-authenticated Fuel GET. onCreateView inflates the binding. onViewCreated applies WebView
 * settings and then requests the config. On success it logs an analytics event, wires the
 * activity's refresh button, tints the progress bar, installs Back-key handling, sets or clears a
 * WebView proxy, and attaches the web and chrome clients. Only then does it call getData, which
 * fetches the same config again and loads the page url from it. bindingMpoplay and mBackPressed
 * are the state the callbacks share.
 */
package com.RALMEZA.ui.sub_menu2

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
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
import android.net.Uri

import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController

import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu25Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu25Fragment : Fragment() {
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Set in onCreateView and read by every later callback. Since it is lateinit, any read before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var bindingMpoplay: FragmentMenu25Binding

    /**
     * Time in milliseconds of the last Back press that found no page history. Because it starts at
     * 0, 0 + 500 is always in the past, so the first such press always shows the toast and never
     * exits.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the double-press exit. For example, a press at 10000 stores
     * 10000; a second press at 10300 exits because 10500 > 10300, while one at 10600 only shows
     * the toast again and stores 10600.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu25Binding.inflate(inflater, container, false)
        // getData loads the page in its own request, which the one in onViewCreated starts once
        // the proxy and client below are set.
        val root: View = bindingMpoplay.root
        return root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before the request starts, so the response callback can log to it.
        analytics = Firebase.analytics
        // These settings are applied before any page is loaded. The transparent background lets
        // the fragment's layout show through until the page paints.
        bindingMpoplay.webView.apply {
            settings.javaScriptEnabled = true
            settings.setSupportZoom(false)
            settings.domStorageEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.loadsImagesAutomatically = true
        }

        // The branchId and currencyId headers and the token come from API. The isAdded check drops
        // a response that arrives after the fragment is detached, where requireActivity would
        // throw.
        val url = API.url
        url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Success -> {
                        // obj() expects a JSON object body, and every getJSONObject or
                        // getJSONArray call throws a JSONException if its key or index is missing.
                        // get() returns untyped values, which are turned into text with toString()
                        // where they are used.
                        val json = result.get().obj()
                        val data = json.getJSONObject("data")
                        val proxyip = data.getJSONObject("proxy").get("ip")
                        val proxyport = data.getJSONObject("proxy").get("port")
                        val proxyuser = data.getJSONObject("proxy").get("username")
                        val proxypass = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val color = data.getJSONObject("color").get("progress_bar")
                        val refreshButton = data.getJSONObject("toast").get("refresh_button")
                        val backButton = data.getJSONObject("toast").get("back_button")
                        // The analytics item, its proxy flag and its page url are all read from
                        // index 4 of the inner menu of entry 3. A shorter list makes these calls
                        // throw.
                        val subMenu = menu.getJSONObject(3).get("sub_menu")
                        val itemName =
                            menu.getJSONObject(3).getJSONArray("menu").getJSONObject(4)
                                .get("name")
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }
                        // The refresh button is in the activity's layout, so it is looked up
                        // through MainActivity. Each successful config response replaces its click
                        // listener.
                        val refresh = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refresh.setOnClickListener{
                            bindingMpoplay.webView.reload()
                            showCustomToast(
                                Toast(requireActivity()),
                                refreshButton.toString(),
                                requireActivity()
                            )
                            // Stopping any running spin first makes repeated clicks restart the
                            // animation from zero.
                            refresh.clearAnimation()
                            // The pivot is half the button's width and height, so it turns about
                            // its centre; a 48-pixel-wide button pivots at 24. repeatCount 2 runs
                            // the turn three times, three seconds in all. fillAfter keeps the
                            // final frame, which matches the start since 360 degrees is a full
                            // turn.
                            val animation = RotateAnimation(0f, 360f,
                                refresh.width.div(2).toFloat(),
                                refresh.height.div(2).toFloat()).apply {
                                fillAfter = true
                                repeatCount = 2
                                duration = 1000
                            }
                            refresh.startAnimation(animation)
                        }
                        // Color.parseColor throws IllegalArgumentException for text it cannot
                        // read. SRC_IN keeps the spinner's shape but replaces its colour.
                        bindingMpoplay.progressBar.indeterminateDrawable
                            .colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor(color.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        bindingMpoplay.webView.apply {
                            // The key listener only receives events while the WebView has focus.
                            requestFocus()
                            // Back navigates the page history; a second press within TIME_INTERVAL returns to MainActivity
                            setOnKeyListener { _, keyCode, event ->
                                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_UP)) {
                                    if (bindingMpoplay.webView.canGoBack()) {
                                        bindingMpoplay.webView.goBack()
                                        true
                                    } else {
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            val intent = Intent(
                                                activity,
                                                MainActivity::class.java
                                            )
                                            // With CLEAR_TOP, an existing MainActivity in the task
                                            // is brought forward and the activities above it are
                                            // removed. The intent also carries a LOGOUT extra set
                                            // to true.
                                            intent.flags =
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            intent.putExtra("LOGOUT", true)
                                            startActivity(intent)
                                            requireActivity().finish()
                                            return@setOnKeyListener false
                                        } else {
                                            showCustomToast(
                                                Toast(requireActivity()),
                                                backButton.toString(),
                                                requireActivity()
                                            )
                                        }
                                        mBackPressed = System.currentTimeMillis()
                                        true
                                    }
                                } else keyCode == KeyEvent.KEYCODE_BACK
                            }
                        }
                        // Only a JSON boolean true matches; the string "true" or any other value
                        // clears the override. ProxyController applies to every WebView in the app
                        // process, not just this one.
                        if (menu.getJSONObject(3).getJSONArray("menu").getJSONObject(4)
                                .get("proxy") == true
                        ) {
                            // The rule is built as "ip:port" from the config. addDirect lets
                            // requests fall back to a direct connection.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyip:$proxyport")
                                .addDirect()
                                .build()
                            // Nothing is done when the change completes; no result or error is
                            // handled.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }

                        // This client captures the proxy ip, username and password read above, so
                        // it answers with the values from this response.
                        bindingMpoplay.webView.webViewClient = object : WebViewClient() {

                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials are only given when the challenging host equals the
                                // proxy ip, ignoring case. Any other host gets the default
                                // WebViewClient handling.
                                if (host.equals(proxyip.toString(), ignoreCase = true)) {
                                    handler.proceed(proxyuser.toString(), proxypass.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            // Messenger, mail and phone links are handed to external apps
                            override fun shouldOverrideUrlLoading(
                                view: WebView?, request: WebResourceRequest?
                            ): Boolean {
                                val url = request!!.url.toString()
                                // contains("facebook") matches anywhere in the url, including the
                                // host, path or query. Any page url holding that word opens in an
                                // external app instead of this WebView, if one takes it.
                                return if (url.startsWith("whatsapp:")
                                    || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")
                                ) {
                                    // Returning true stops the WebView from loading the url. If no
                                    // installed app takes it, false lets the WebView try to load
                                    // the url itself.
                                    try {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(url)
                                            )
                                        )
                                        true
                                    } catch (e: ActivityNotFoundException) {
                                        false
                                    }
                                } else {
                                    false
                                }
                            }
                        }

                        // The toolbar is looked up once, here, and used by both full-screen
                        // callbacks below.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        bindingMpoplay.webView.webChromeClient =
                            object : WebChromeClient() {
                                override fun onShowCustomView(
                                    view: View?,
                                    callback: CustomViewCallback?
                                ) {
                                    super.onShowCustomView(view, callback)
                                    bindingMpoplay.customView.visibility = View.VISIBLE
                                    toolbar.visibility = View.GONE
                                    // The full-screen view goes into customView while the toolbar
                                    // is hidden. onHideCustomView removes the added view, hides the
                                    // container and shows the toolbar again.
                                    bindingMpoplay.customView.addView(view)
                                }

                                override fun onHideCustomView() {
                                    super.onHideCustomView()
                                    bindingMpoplay.customView.removeAllViews()
                                    bindingMpoplay.customView.visibility = View.GONE
                                    toolbar.visibility = View.VISIBLE
                                }
                            }
                        // Called last, so the proxy, key listener and both clients are in place
                        // before the page starts to load.
                        getData()
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }

    /**
     * Repeats the same authenticated request and takes only the page url from it. Unlike the first
     * request, its callback does not check isAdded before using the binding.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun getData() {
        val url = API.url
        url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.get().obj()
                        val data = json.getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        val menuUrl =
                            menu.getJSONObject(3).getJSONArray("menu").getJSONObject(4)
                                .get("url")
                        bindingMpoplay.webView.apply {
                            // clearHistory runs before loadUrl, so the back and forward list is
                            // cleared before the new page goes in.
                            clearHistory()
                            loadUrl(menuUrl.toString())
                        }
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }
}
