/*
 * Shows a web page in a WebView whose address, proxy, progress colour and toast texts all come
 * from a JSON config. The config is fetched from API.url with a bearer token and branchId and
 * currencyId headers. onViewCreated sets up the WebView and sends the first request; on success it
 * logs an analytics event and wires the activity's refresh button, the back key, the proxy
 * override and the web and chrome clients, then calls getData. getData fetches the same config
 * again and loads the url of this screen's menu entry. The back-key handler reads and writes
 * mBackPressed to detect a quick second press.
 */
package com.RALMEZA.ui.sub_menu2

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
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu30Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu30Fragment : Fragment() {
    private lateinit var analytics: FirebaseAnalytics

    lateinit var bindingMpoplay: FragmentMenu30Binding
    /**
     * Time in milliseconds of the last back press made with no web history; it starts at 0, so the
     * first such press only shows the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for a second back press to count. Example: presses at 10000 and 10400
     * give 10000 + 500 > 10400, so the second press restarts MainActivity; a press at 10600 would
     * only show the toast again.
     */
    private val TIME_INTERVAL: Int = 500


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The binding is kept in a field because the response callbacks later reach the WebView,
        // progress bar and custom view container through it.
        bindingMpoplay = FragmentMenu30Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        // These settings are applied before any page loads, so the first page from getData already
        // runs with JavaScript and DOM storage on.
        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // This first request brings the config for this screen, and all WebView wiring waits for
        // it to succeed.
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId,
                )
            )
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                // The isAdded check above drops a response that arrives after the fragment was
                // detached, because requireActivity and the context casts below would fail then.
                when (result) {
                    is Result.Success -> {
                        // Each getJSONObject, getJSONArray and get call here throws a
                        // JSONException if its key or index is missing, and nothing in this
                        // callback catches it.
                        val jsonObj = result.get().obj().getJSONObject("data")
                        val myProxyiP = jsonObj.getJSONObject("proxy")["ip"]
                        val myProxyPort = jsonObj.getJSONObject("proxy")["port"]
                        val myProxyUsername = jsonObj.getJSONObject("proxy")["username"]
                        val myProxyPassword = jsonObj.getJSONObject("proxy")["password"]
                        val menuArrayObj = jsonObj.getJSONArray("menu")
                        val colorProgress = jsonObj.getJSONObject("color")["progress_bar"]
                        val toastRefresh = jsonObj.getJSONObject("toast")["refresh_button"]
                        val toastBack = jsonObj.getJSONObject("toast")["back_button"]
                        // Index 3 of the top-level menu and index 9 of its menu array pick this
                        // screen's entry. getData reads the same positions, so both places must
                        // change together.
                        val contentType =
                            menuArrayObj.getJSONObject(3)["sub_menu"]
                        val itemName =
                            menuArrayObj.getJSONObject(3).getJSONArray("menu").getJSONObject(9)["name"]
                        val bundle = ParametersBuilder().apply {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, contentType.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle.bundle)

                        // The refresh button belongs to the activity layout, so this cast assumes
                        // the fragment is hosted in MainActivity.
                        val refreshButton =
                            (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener { // reload the page and spin the refresh button
                            webView.reload()
                            val toast = Toast(requireActivity())
                            showCustomToast(toast, toastRefresh.toString(), requireActivity())
                            refreshButton.clearAnimation()
                            // The pivot is half the width and half the height in the button's own
                            // coordinates, so it spins about its centre. A repeatCount of 2 gives
                            // three turns of 1000 ms each, and fillAfter keeps the final angle.
                            val rotateAnimation = RotateAnimation(
                                0f,
                                360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotateAnimation.fillAfter = true
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            refreshButton.startAnimation(rotateAnimation)
                        }
                        // The config colour must be a format Color.parseColor accepts, such as
                        // "#FF0000"; any other value throws IllegalArgumentException.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor(colorProgress.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        // The WebView needs focus, or the key listener below never receives the
                        // back key.
                        webView.requestFocus()
                        // A back press sends both a down and an up event, and only the up event
                        // acts. The listener still returns true for the back key's down event, so
                        // the host does not handle that event either.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { //Override Back Button to webViewGoBack if has WebHistory.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                } else { //if not has webHistory and touch Back Btn 1x show MyToast, 2x finish()
                                    // Without web history, the second press within TIME_INTERVAL
                                    // starts MainActivity with CLEAR_TOP and the LOGOUT extra,
                                    // then finishes the current activity. A slower press only
                                    // shows the toast and restarts the window.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent =
                                            Intent(activity, MainActivity::class.java)
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        (requireActivity()).finish()
                                        return@setOnKeyListener false
                                    }
                                    val toast = Toast(requireActivity())
                                    showCustomToast(toast, toastBack.toString(), requireActivity())
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Other keys return false, so the WebView still handles typing and
                            // navigation keys itself.
                            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // The value is compared with the Boolean true, so only a JSON boolean true
                        // turns the proxy on; a string "true" or the number 1 does not.
                        val isProxyEnabled =
                            menuArrayObj.getJSONObject(3).getJSONArray("menu").getJSONObject(9)["proxy"]
                        if (isProxyEnabled.equals(true)) {
                            // All WebView traffic goes through ip:port, and addDirect adds a
                            // direct connection as the fallback rule. ProxyController applies the
                            // override to every WebView in the app, not only this one.
                            val myProxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$myProxyiP:$myProxyPort")
                                .addDirect()
                                .build()
                            ProxyController.getInstance()
                                .setProxyOverride(myProxyConfig, {}, {})
                        } else {
                            // An override set earlier is cleared when this entry does not enable
                            // the proxy, so it cannot carry over to this page.
                            ProxyController.getInstance()
                                .clearProxyOverride({}, {})
                        }
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials go only to a challenge whose host matches the proxy
                                // ip, ignoring case. Any other challenge gets WebViewClient's
                                // default handling, which cancels the request.
                                if (isProxyEnabled.equals(true) &&
                                    host.equals(myProxyiP.toString(), ignoreCase = true)
                                ) {
                                    handler.proceed(
                                        myProxyUsername.toString(),
                                        myProxyPassword.toString()
                                    )
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                webView: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // URLs with the listed schemes, and any URL containing "facebook",
                                // open in an external app through ACTION_VIEW. If no app can
                                // handle the URL, the exception is swallowed and the WebView loads
                                // it instead.
                                val url = request!!.url.toString()
                                if (url.startsWith("whatsapp:") ||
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
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                                // Returning false lets the WebView load the URL itself.
                                return false
                            }
                        }
                        // toolbar is hidden while a fullscreen custom view is shown
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                        // This client moves fullscreen content, such as video, into the customView
                        // container and hides the toolbar. onHideCustomView reverses both steps.
                        webView.setWebChromeClient(object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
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
                        })
                        // The page loads only after the proxy, clients and key handling are in
                        // place, so the very first request already uses them.
                        getData()
                    }

                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }

    }

    /**
     * Fetches the config a second time and loads the url from menu entry 3, sub-entry 9. A failed
     * request leaves the WebView blank.
     */
    private fun getData() {
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId,
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jsonObj = result.get().obj().getJSONObject("data")
                        val menuArrayObj = jsonObj.getJSONArray("menu")
                        val pgLoadMenu30 = menuArrayObj.getJSONObject(3)
                        val pglvl2MpopLay =
                            pgLoadMenu30.getJSONArray("menu")
                        val pglvl2MpopLayObj = pglvl2MpopLay.getJSONObject(9)
                        val postUrl = pglvl2MpopLayObj["url"]
                        // Clearing the history first means canGoBack starts from this load, and
                        // the back handler then uses the double-press path.
                        bindingMpoplay.webView.clearHistory()
                        // The url value is turned into text through the string template, so a JSON
                        // null would load the literal text "null".
                        bindingMpoplay.webView.loadUrl("$postUrl")
                    }

                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }
}
