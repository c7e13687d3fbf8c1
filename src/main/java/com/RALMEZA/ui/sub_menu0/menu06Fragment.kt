/*
 * Shows a remote page in a WebView whose settings come from a JSON config fetched from API.url
 * with a bearer token and branch and currency headers. Once the config arrives, onViewCreated logs
 * an analytics event, wires the activity's refresh button, tints the progress bar, sets up
 * back-key handling, applies or clears a WebView proxy, and installs the web and chrome clients.
 * Only then does getData fetch the same endpoint again and load the page URL, so every handler is
 * in place before the first load. The proxy fields read from the config are captured by the auth
 * handler, and mBackPressed is shared across back presses.
 */
package com.RALMEZA.ui.sub_menu0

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
import com.RALMEZA.qwerty.databinding.FragmentMenu06Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.ktx.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics

class menu06Fragment : Fragment() {
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * at the root page always shows the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second back press leaves the screen.
     */
    private val TIME_INTERVAL = 500
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Set in onCreateView and read by every later callback, so none of them may run before the
     * view is created.
     */
    lateinit var bindingMpoplay: FragmentMenu06Binding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bindingMpoplay = FragmentMenu06Binding.inflate(inflater, container, false)


        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        // JavaScript and DOM storage are needed by scripted pages; file and content access let the
        // page reach local URIs.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // A transparent background lets the layout behind show until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // Fetches the whole config; index 1 of the top menu and index 5 of its nested menu select
        // this screen's entry.
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            ).responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        // getJSONObject and getJSONArray throw JSONException on a missing key, so
                        // a partial config fails inside this branch rather than in the Failure
                        // branch.
                        val data = result.get().obj().getJSONObject("data")
                        val proxyIp = data.getJSONObject("proxy").get("ip")
                        val proxyPort = data.getJSONObject("proxy").get("port")
                        val proxyUsername = data.getJSONObject("proxy").get("username")
                        val proxyPassword = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBarColor = data.getJSONObject("color").get("progress_bar")
                        val refreshToast = data.getJSONObject("toast").get("refresh_button")
                        val backToast = data.getJSONObject("toast").get("back_button")
                        val subMenu = menu.getJSONObject(1).get("sub_menu")
                        val itemName =
                            menu.getJSONObject(1).getJSONArray("menu").getJSONObject(5).get("name")

                        // The sub-menu value and item name are sent as content type and item name
                        // with a SELECT_ITEM event.
                        val params = ParametersBuilder().apply {
                            param(
                                FirebaseAnalytics.Param.CONTENT_TYPE,
                                subMenu.toString()
                            )
                            param(
                                FirebaseAnalytics.Param.ITEM_NAME,
                                itemName.toString()
                            )
                        }
                        analytics.logEvent(
                            FirebaseAnalytics.Event.SELECT_ITEM,
                            params.bundle
                        )

                        // The button belongs to the activity, so each time this fragment sets it
                        // up, the listener replaces the one set before.
                        val refreshButton =
                            (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()

                            Toast(requireActivity()).showCustomToast(
                                "$refreshToast",
                                requireActivity()
                            )

                            // Stops any spin still running so a quick second tap restarts from 0
                            // degrees.
                            refreshButton.clearAnimation()
                            // Pivots are in pixels from the view's own origin, so half the width
                            // and height spin it about its centre.
                            val rotateAnimation = RotateAnimation(
                                0f, 360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotateAnimation.fillAfter = true
                            // A repeat count of 2 gives three turns in all, 3000 ms at 1000 ms
                            // each.
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            refreshButton.startAnimation(rotateAnimation)
                        }

                        // Color.parseColor throws IllegalArgumentException if the config colour is
                        // not in a form it accepts, such as "#RRGGBB".
                        bindingMpoplay.progressBar.indeterminateDrawable.setColorFilter(
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(progressBarColor.toString()), BlendModeCompat.SRC_IN
                            )
                        )
                        // The key listener only receives keys while the WebView has focus.
                        webView.requestFocus()
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                when {
                                    // Browsing history comes first. Because getData clears
                                    // history, the first page loaded has nothing to go back to.
                                    webView.canGoBack() -> {
                                        webView.goBack()
                                        return@setOnKeyListener true
                                    }
                                    // Example: a press at 10000 ms sets mBackPressed; a second at
                                    // 10300 gives 10000 + 500 > 10300 and exits, but one at 10600
                                    // shows the toast again and resets the time.
                                    mBackPressed + TIME_INTERVAL > System.currentTimeMillis() -> {
                                        val intent =
                                            Intent(getActivity(), MainActivity::class.java)
                                        // Clear-top brings an existing MainActivity forward and
                                        // removes activities above it; the LOGOUT extra goes with
                                        // the intent.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    }
                                    else -> {
                                        Toast(requireActivity()).showCustomToast(
                                            "$backToast",
                                            requireActivity()
                                        )
                                        mBackPressed = System.currentTimeMillis()
                                        return@setOnKeyListener true
                                    }
                                }
                            }
                            // Back key-down events are consumed too, while all other keys pass on
                            // to the WebView.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // Only a JSON boolean true matches; a string "true" compares unequal to
                        // the Boolean and clears the override.
                        if (menu.getJSONObject(1).getJSONArray("menu").getJSONObject(5)
                                .get("proxy") == true
                        ) {
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$proxyPort")
                                .addDirect()
                                .build()
                            val proxyController =
                                ProxyController.getInstance()
                            // The empty executor and listener mean nothing here reacts when the
                            // override takes effect.
                            proxyController.setProxyOverride(proxyConfig, {}, {})
                        } else {
                            val proxyController =
                                ProxyController.getInstance()
                            proxyController.clearProxyOverride({}, {})
                        }

                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                val proxyHost = "$proxyIp"
                                // The challenge host is matched both bare and with the port,
                                // without regard to case, so the credentials are sent only to the
                                // configured proxy.
                                if (host.equals(proxyHost, ignoreCase = true)
                                    || host.equals("$proxyHost:$proxyPort", ignoreCase = true)
                                ) {
                                    handler.proceed("$proxyUsername", "$proxyPassword")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                val url = request.url.toString()
                                // These schemes, and any URL containing that substring, are handed
                                // to an external app instead of being loaded in the WebView.
                                return if (url.startsWith("whatsapp:") || url.contains("facebook")
                                    || url.startsWith("line:") || url.startsWith("mailto:")
                                    || url.startsWith("tel:") || url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    try {
                                        startActivity(intent)
                                        true
                                    } catch (e: ActivityNotFoundException) {
                                        // With no app to handle the intent, returning false lets
                                        // the WebView try the URL itself.
                                        false
                                    }
                                } else {
                                    false
                                }
                            }
                        }

                        // The activity toolbar is hidden while a custom view, such as full-screen
                        // video, is shown.
                        val tabs = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View,
                                callback: CustomViewCallback
                            ) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                tabs.visibility = View.GONE
                                // The page's view goes into the fullscreen container;
                                // onHideCustomView removes it and restores the toolbar.
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                tabs.visibility = View.VISIBLE
                            }
                        }
                        // Runs last, so the page loads only after the clients, key listener and
                        // proxy choice are set.
                        getData()
                    }
                }
            }
    }

    private fun getData() {
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            ).responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        // Reads the URL from the same fixed menu positions used for the analytics
                        // item name.
                        val url =
                            result.get().obj().getJSONObject("data").getJSONArray("menu")
                                .getJSONObject(1)
                                .getJSONArray("menu").getJSONObject(5).get("url").toString()

                        // Clearing history here makes this page the bottom of the back stack, so
                        // the back key goes to the exit check.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url)
                    }
                }
            }
    }
}
