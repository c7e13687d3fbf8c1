/*
 * Shows a web page in a WebView, with the page address, proxy, progress bar colour and toast texts
 * all taken from a JSON config fetched from API.url. onViewCreated requests the config, and on
 * success sets up the refresh button, back-key handling, proxy, HTTP auth and full-screen video.
 * It then calls getData, which fetches the same config again and loads the page URL. Both requests
 * send the bearer token and the branchId and currencyId headers. Entry 2 of data.menu, and entry 4
 * of its nested menu array, hold this screen's name, url and proxy flag.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu15Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu15Fragment : Fragment() {
    /**
     * Set in onCreateView and read by the later callbacks, including the WebView clients, so any
     * use before onCreateView throws.
     */
    lateinit var bindingMpoplay: FragmentMenu15Binding
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu15Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only assigned here, so logEvent in the config callback relies on onViewCreated having
        // run first.
        analytics = Firebase.analytics

        val mainWebView = bindingMpoplay.webView
        mainWebView.settings.javaScriptEnabled = true
        mainWebView.settings.setSupportZoom(false)
        mainWebView.settings.domStorageEnabled = true
        // A transparent background shows the layout behind the WebView until the page paints.
        mainWebView.setBackgroundColor(Color.TRANSPARENT)
        mainWebView.settings.allowFileAccess = true
        mainWebView.settings.allowContentAccess = true
        mainWebView.settings.useWideViewPort = true
        mainWebView.settings.loadWithOverviewMode = true
        mainWebView.settings.loadsImagesAutomatically = true

        // The WebView is not given a client or a URL until this request succeeds; on failure the
        // page stays blank.
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                // The callback may run after the fragment is detached, so the isAdded check above
                // stops requireActivity and the view binding from being used then.
                when (result) {
                    is Result.Success -> {
                        // With org.json, getJSONObject, getJSONArray and get throw JSONException
                        // when a key or index is missing, so the config must contain every path
                        // read below.
                        val json = result.get().obj()
                        val data = json.getJSONObject("data")
                        //proxy
                        val ip = data.getJSONObject("proxy").get("ip")
                        val port = data.getJSONObject("proxy").get("port")
                        val proxyUsername = data.getJSONObject("proxy").get("username")
                        val proxyPassword = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBarColorString =  data.getJSONObject("color").get("progress_bar")
                        val refreshString = data.getJSONObject("toast").get("refresh_button")
                        val backString = data.getJSONObject("toast").get("back_button")
                        //menuName
                        val menuType = menu.getJSONObject(2).get("sub_menu")
                        val menu1Type = menu.getJSONObject(2).getJSONArray("menu")
                        val menuTypeName = menu1Type.getJSONObject(4).get("name")

                        val bundle = ParametersBuilder().apply {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, menuType.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, menuTypeName.toString())
                        }
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle.bundle)
                        // This cast requires the hosting activity to be MainActivity; any other
                        // host throws ClassCastException.
                        val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            mainWebView.reload()
                            showCustomToast(Toast(requireActivity()), refreshString.toString(), requireActivity())
                            refreshButton.clearAnimation()
                            // The pivot is the button's centre in its own pixels, e.g. a 48×48
                            // button turns about (24, 24).
                            val rotateAnimation = RotateAnimation(0f, 360f, (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                            rotateAnimation.fillAfter = true
                            // repeatCount 2 means three turns in total, one second each, ending at
                            // 360° because fillAfter is set.
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            refreshButton.startAnimation(rotateAnimation)
                        }
                        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; any
                        // other value throws IllegalArgumentException here.
                        val myColor: String = progressBarColorString.toString()
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(myColor),
                                BlendModeCompat.SRC_IN
                            )
                        // Focus lets the key listener receive the back key.
                        mainWebView.requestFocus()
                        // Only the ACTION_UP of back is acted on, so one press is not counted
                        // twice by its down and up events.
                        mainWebView.setOnKeyListener(OnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (mainWebView.canGoBack()) {
                                    mainWebView.goBack()
                                    return@OnKeyListener true
                                }
                                // if there is no history, logout
                                else {
                                    // A second press within TIME_INTERVAL ms of the first logs
                                    // out, e.g. presses at 1000 and 1300 give 1000 + 500 > 1300,
                                    // but a press at 1600 shows the toast again and restarts the
                                    // window.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP together with the LOGOUT extra hands the
                                        // logout to the MainActivity instance, and the current
                                        // activity is then finished.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    } else {
                                        showCustomToast(Toast(requireActivity()), backString.toString(), requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                }
                            }
                            // Every back event that reaches this line, down or up, is consumed, so
                            // the system never handles back while the WebView has focus.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })
                        //proxy
                        if (menu.getJSONObject(2).getJSONArray("menu").getJSONObject(4).get("proxy") == true) {
                            // Requests go through ip:port, and addDirect lets connections go
                            // direct when the proxy cannot be used.
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder().addProxyRule("$ip:$port").addDirect().build()
                            ProxyController.getInstance().setProxyOverride(
                                proxyConfig, {} , { }
                            )
                        } else {
                            ProxyController.getInstance().clearProxyOverride(
                                {}, {}
                            )
                        }
                        //auth
                        val webViewClient: WebViewClient = object : WebViewClient() {
                            // Only a challenge from the proxy host gets the configured
                            // credentials; other hosts get the default behaviour.
                            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(proxyUsername.toString(), proxyPassword.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                // These schemes, and any URL containing "facebook", are handed to
                                // an outside app instead of loading in the WebView.
                                if (request!!.url.toString().startsWith("whatsapp:") ||
                                    request.url.toString().contains("facebook") ||
                                    request.url.toString().startsWith("line:") ||
                                    request.url.toString().startsWith("mailto:") ||
                                    request.url.toString().startsWith("tel:") ||
                                    request.url.toString().startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(request.url.toString())
                                    // If no app can handle the intent, the exception is swallowed
                                    // and false is returned, so the WebView tries to load the URL
                                    // itself.
                                    try {
                                        startActivity(intent)
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                                return false
                            }
                        }
                        mainWebView.webViewClient = webViewClient
                        //full screen video
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        mainWebView.webChromeClient = object : WebChromeClient() {
                            // The full-screen video view is moved into customView and the toolbar
                            // is hidden; onHideCustomView undoes both steps.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last, so the first page load already goes through the clients,
                        // proxy setting and key listener set above.
                        getData()
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }

    /**
     * Fetches the same config a second time and reads only the page url; unlike the first request,
     * it has no isAdded guard.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.get().obj()
                        val data = json.getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        val menu1Type = menu.getJSONObject(2).getJSONArray("menu")
                        val url = menu1Type.getJSONObject(4).get("url")
                        // Clears the back history before loading, so canGoBack reports history
                        // only from pages visited after this load.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }

    /**
     * Zero at start, so the first back press with no page history always shows the toast rather
     * than logging out.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds in which a second back press counts as a double press.
     */
    private val TIME_INTERVAL = 500

}
