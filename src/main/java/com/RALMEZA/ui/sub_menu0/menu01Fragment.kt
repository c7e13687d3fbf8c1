/*
 * Shows one web page in a WebView whose setup comes from a JSON response fetched from API.url with
 * a bearer token and branch and currency headers. onCreateView inflates the layout into
 * bindingMpoplay, and onViewCreated applies the WebView settings and sends the config request. On
 * success it logs an analytics event, wires the activity's refresh button, tints the progress bar,
 * handles the back key, sets or clears a proxy override and installs both web clients. Only then
 * does it call getData, which fetches the same endpoint again and loads the page URL, so every
 * handler and the proxy are in place before the first load.
 */
package com.RALMEZA.ui.sub_menu0

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.net.Uri
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnKeyListener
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
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu01Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import java.util.concurrent.Executor

/**
 * The page shown comes from the entry at data.menu[1].menu[0] of the config response; its proxy
 * flag and url both decide how it loads.
 */
class menu01Fragment : Fragment() {
    /**
     * Assigned in onViewCreated before the config request is sent, so the success callback can log
     * through it.
     */
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Set in onCreateView; reading it before then throws, because it is lateinit.
     */
    lateinit var bindingMpoplay: FragmentMenu01Binding
    /**
     * Time in milliseconds of the last back press that found no page history; starting at 0, the
     * first such press never counts as a double press.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds in which a second back press logs out.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val binding = FragmentMenu01Binding.inflate(inflater, container, false)
        bindingMpoplay = binding
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must be set here because the response callback below reads it.
        analytics = Firebase.analytics
        val mWebView = bindingMpoplay.webView
        // JavaScript and DOM storage are on for the page; zoom is off, and wide viewport with
        // overview mode fits the page to the screen width.
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.setSupportZoom(false)
        mWebView.settings.setDomStorageEnabled(true)
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        mWebView.settings.setAllowFileAccess(true)
        mWebView.settings.allowContentAccess = true
        mWebView.settings.useWideViewPort = true
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.loadsImagesAutomatically = true

        // This request supplies the proxy, colours, toast texts and analytics data. getData fetches
        // the URL once all of it is set up.
        API.url
                .httpGet()
                .authentication()
                .bearer(API.token)
                .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
                .responseJson { request, response, result ->
            if (!isAdded) return@responseJson
            // Each key read below must be present in the JSON, because getJSONObject, getJSONArray
            // and get throw when a key is missing.
            when (result) {
                is Result.Success -> {
                    val data = result.get().obj().getJSONObject("data")
                    // The proxy values stay untyped and become strings through templates where
                    // they are used, so a number port like 8080 still gives "host:8080".
                    val proxyIp =data.getJSONObject("proxy").get("ip")
                    val proxyPort =data.getJSONObject("proxy").get("port")

                    val proxyUsername =data.getJSONObject("proxy").get("username")
                    val proxyPassword =data.getJSONObject("proxy").get("password")
                    val jsonArray =data.getJSONArray("menu")
                    val progressBar =data.getJSONObject("color").get("progress_bar")
                    val refreshButton =data.getJSONObject("toast").get("refresh_button")
                    val backButton =data.getJSONObject("toast").get("back_button")

                    // The analytics values come from menu entry 1, the same entry whose first sub
                    // item supplies the proxy flag and, in getData, the URL.
                    val contentType = jsonArray.getJSONObject(1).get("sub_menu")
                    val name = jsonArray.getJSONObject(1).getJSONArray("menu").getJSONObject(0).get("name")
                    val params = ParametersBuilder()
                    params.param(FirebaseAnalytics.Param.CONTENT_TYPE, "$contentType")
                    params.param(FirebaseAnalytics.Param.ITEM_NAME, "$name")
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params.bundle)


                    // The refresh button and the toolbar live in the activity layout, not in this
                    // fragment's binding, so the context is cast to MainActivity to find them.
                    val btnRefresh = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                    btnRefresh.setOnClickListener {
                        mWebView.reload()
                        Toast(requireActivity()).showCustomToast("$refreshButton", requireActivity())
                        // Clearing first lets a new click restart the spin rather than overlap the
                        // old one.
                        btnRefresh.clearAnimation()
                        val rotate = RotateAnimation(
                                0f,
                                360f,
                                (btnRefresh.width / 2).toFloat(),
                                (btnRefresh.height / 2).toFloat()
                        )
                        rotate.fillAfter = true
                        // A repeatCount of 2 gives three turns of 1000 ms each, so one click spins
                        // the button for about 3 seconds, pivoting on its centre.
                        rotate.repeatCount = 2
                        rotate.duration = 1000
                        btnRefresh.startAnimation(rotate)
                    }

                    // Color.parseColor needs a form such as "#RRGGBB"; the SRC_IN filter then
                    // paints the spinner's drawable fully in that colour.
                    bindingMpoplay.progressBar.indeterminateDrawable.setColorFilter(
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    Color.parseColor("$progressBar"),
                                    BlendModeCompat.SRC_IN
                            )
                    )

                    // Key events go to the focused view, so the WebView needs focus for the back
                    // listener below to receive them.
                    mWebView.requestFocus()
                    // Back navigates the page history; a second back press within TIME_INTERVAL restarts MainActivity with LOGOUT
                    mWebView.setOnKeyListener(OnKeyListener { v, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.action == KeyEvent.ACTION_UP) {
                                if (mWebView.canGoBack()) {
                                    mWebView.goBack()
                                    return@OnKeyListener true
                                } else {
                                    // Example: a press at t=1000 shows the toast and stores 1000;
                                    // a second press at t=1300 passes because 1000+500 > 1300 and
                                    // logs out, while one at t=1600 only toasts again and stores
                                    // 1600.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // FLAG_ACTIVITY_CLEAR_TOP with the LOGOUT extra hands the
                                        // logout to MainActivity, and the current activity is then
                                        // finished.
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags =
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    } else Toast(requireActivity()).showCustomToast(
                                            "$backButton",
                                            requireActivity()
                                    )
                                    mBackPressed = System.currentTimeMillis()
                                    return@OnKeyListener true
                                }
                            }
                        }
                        // The other events of back, such as its ACTION_DOWN, are consumed here; every
                        // other key reaches the WebView.
                        keyCode == KeyEvent.KEYCODE_BACK
                    })

                    // The flag must be the JSON boolean true itself; a string "true" or the number
                    // 1 does not equal true, so the proxy is cleared.
                    val proxyBoolean = jsonArray.getJSONObject(1).getJSONArray("menu").getJSONObject(0).get("proxy") == true
                    if(proxyBoolean){
                        // A direct rule is listed after the proxy rule built from ip and port.
                        val proxyConfig =
                            ProxyConfig.Builder().addProxyRule("$proxyIp:$proxyPort")
                                .addDirect().build()
                        // The executor given here is empty and never runs the completion Runnable,
                        // so nothing is notified when the override takes effect.
                        ProxyController.getInstance()
                                .setProxyOverride(proxyConfig, Executor {  }, Runnable {  })
                    } else {
                        ProxyController.getInstance()
                                .clearProxyOverride( Executor {  }, Runnable {  })
                    }

                    mWebView.webViewClient = object : WebViewClient() {
                        override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                        ) {
                            // The host may come with or without the port, so both forms built from
                            // the config are accepted.
                            if (proxyBoolean && (host == "$proxyIp" || host == "$proxyIp:$proxyPort")) {
                                handler.proceed(proxyUsername.toString(), proxyPassword.toString())
                            } else {
                                // The base WebViewClient cancels the request, so other hosts
                                // asking for HTTP auth get no credentials.
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }
                        // Messenger, mail and phone links are handed to external apps
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val url = request!!.url.toString()
                            return if (
                                    url.startsWith("whatsapp:") ||
                                    url.contains("facebook") ||
                                    url.startsWith("line:") ||
                                    url.startsWith("mailto:") ||
                                    url.startsWith("tel:") ||
                                    url.startsWith("tg:")
                            ) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                try {
                                    startActivity(intent)
                                    true
                                } catch (e: ActivityNotFoundException) {
                                    // No installed app handles the URI, so the WebView gets it.
                                    false
                                }
                            } else {
                                // Any other URL, http and https included, loads inside the
                                // WebView.
                                false
                            }
                        }
                    }

                    // Looked up once here and hidden while a page view is full screen.
                    val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                    mWebView.setWebChromeClient(object : WebChromeClient() {

                        // The page's full-screen view, such as a video, is placed in the
                        // customView container and the toolbar is hidden to free the space.
                        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                            super.onShowCustomView(view, callback)
                            bindingMpoplay.customView.visibility = View.VISIBLE
                            toolbar.visibility = View.GONE
                            bindingMpoplay.customView.addView(view)
                        }

                        // Removing the views and showing the toolbar again undoes
                        // onShowCustomView.
                        override fun onHideCustomView() {
                            super.onHideCustomView()
                            bindingMpoplay.customView.removeAllViews()
                            bindingMpoplay.customView.visibility = View.GONE
                            toolbar.visibility = View.VISIBLE
                        }
                    })

                    // Called last so that the proxy, both clients and the key handler are set
                    // before the page starts loading.
                    getData()
                }
                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }
        }
    }

    /**
     * Sends the same request as onViewCreated and reads only the url of the entry at
     * data.menu[1].menu[0].
     */
    private fun getData() {
        API.url
                .httpGet()
                .authentication()
                .bearer(API.token)
                .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
                .responseJson { request, response, result ->
                    when (result) {
                        is Result.Success -> {
                            val url = result.get().obj()
                                    .getJSONObject("data")
                                    .getJSONArray("menu")
                                    .getJSONObject(1)
                                    .getJSONArray("menu")
                                    .getJSONObject(0)
                                   .get("url")

                            // Clears the back and forward list, which the back key listener checks
                            // through canGoBack, before this load.
                            bindingMpoplay.webView.clearHistory()
                            bindingMpoplay.webView.loadUrl("$url")
                        }
                        is Result.Failure -> {
                            // Without the config the page stays empty.
                        }
                    }
                }

    }

}
