/*
 * Shows a remotely configured web page in an ad-blocking WebView. onViewCreated sets up the
 * WebView and then fetches a JSON config with a bearer token and branch and currency headers. On
 * success it reads proxy details, colours, toast texts and the fourth menu entry. It then wires
 * the refresh button, the back key, the proxy override and the WebView and Chrome clients, and
 * finally calls getData, which fetches the same config again and loads the page URL. The binding
 * is set in onCreateView and used by every later step, and mBackPressed carries state between back
 * presses.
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
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu21Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView
import android.widget.Toast

class menu21Fragment : Fragment() {

    /**
     * Assigned in onCreateView; onViewCreated, the callbacks and getData all read it, so it must
     * be set before any of them run.
     */
    lateinit var bindingMpoplay : FragmentMenu21Binding

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means none yet, so
     * the first press on the first page can never count as a double press.
     */
    private var mBackPressed: Long = 0
    /**
     * Double-press window in milliseconds. A press at 1000 stores 1000; a second press at 1400
     * passes 1000 + 500 > 1400 and restarts, while one at 1600 fails, shows the toast again and
     * stores 1600.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu21Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        // Settings are applied here, before any URL is loaded, so the first page already gets
        // them.
        val myWebView: AdblockWebView = bindingMpoplay.webView
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.setSupportZoom(false)
        myWebView.settings.setDomStorageEnabled(true)
        myWebView.setBackgroundColor(Color.TRANSPARENT)
        myWebView.settings.allowFileAccess = true
        myWebView.settings.allowContentAccess = true
        myWebView.settings.useWideViewPort = true
        myWebView.settings.loadWithOverviewMode = true
        myWebView.settings.loadsImagesAutomatically = true

        // The request is asynchronous, so the fragment may be detached by the time the callback
        // runs; the isAdded check below stops all work in that case.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Success -> {
                        // Reads data.proxy, data.color, data.toast and data.menu; org.json throws
                        // JSONException if any key is absent.
                        val data = result.get().obj().getJSONObject("data")
                        val proxyIp = data.getJSONObject("proxy").get("ip")
                        val proxyPort = data.getJSONObject("proxy").get("port")
                        val proxyUser = data.getJSONObject("proxy").get("username")
                        val proxyPass = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progress = data.getJSONObject("color").get("progress_bar")
                        val refresh = data.getJSONObject("toast").get("refresh_button")
                        val back = data.getJSONObject("toast").get("back_button")
                        // Menu index 3 and its first sub-item provide the analytics title and
                        // name, the proxy flag below and, in getData, the page URL.
                        val title = menu.getJSONObject(3).get("sub_menu")
                        val item = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(0).get("name")
                        // String templates turn any JSON value into text, so a JSON null is logged
                        // as the text "null".
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$title")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$item")
                        }
                        // The refresh button lives in the activity's layout, not in this
                        // fragment's binding.
                        val refreshButton: View =
                            (context as MainActivity).findViewById(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            myWebView.reload()
                            showCustomToast(
                                Toast(requireActivity()),
                                "$refresh",
                                requireActivity()
                            )
                            // Clearing first restarts the spin from 0 on rapid taps. With
                            // repeatCount 2 the button makes three full turns around its centre
                            // over 3 seconds.
                            refreshButton.clearAnimation()
                            val rotate = RotateAnimation(
                                0f, 360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotate.fillAfter = true
                            rotate.repeatCount = 2
                            rotate.duration = 1000
                            refreshButton.startAnimation(rotate)
                        }
                        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                        // IllegalArgumentException otherwise. SRC_IN replaces the spinner's colour
                        // while keeping its alpha.
                        val myTintList = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor("$progress"), BlendModeCompat.SRC_IN)
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = myTintList
                        // Focus lets this key listener receive the back key.
                        myWebView.requestFocus()
                        // Back navigates the page history; a second press within TIME_INTERVAL restarts MainActivity
                        myWebView.setOnKeyListener(OnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Only ACTION_UP acts. ACTION_DOWN for back falls through to the
                                // final expression, which returns true so the event is consumed.
                                if (event.action == KeyEvent.ACTION_UP) {
                                    if (myWebView.canGoBack()) {
                                        myWebView.goBack()
                                        return@OnKeyListener true
                                    } else {
                                        // Reached only when the WebView has no page to go back to,
                                        // so the first back press warns and a second one inside
                                        // the window leaves.
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            val intent = Intent(activity, MainActivity::class.java)
                                            // CLEAR_TOP together with the LOGOUT extra is passed
                                            // to MainActivity, and the current activity is then
                                            // finished.
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            intent.putExtra("LOGOUT", true)
                                            startActivity(intent)
                                            requireActivity().finish()
                                            return@OnKeyListener false
                                        } else {
                                            showCustomToast(
                                                Toast(requireActivity()),
                                                "$back",
                                                requireActivity()
                                            )
                                            mBackPressed = System.currentTimeMillis()
                                            return@OnKeyListener true
                                        }
                                    }
                                }
                            }
                            // Any key other than back returns false, so the WebView handles it
                            // normally.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })
                        // Route WebView traffic through the configured proxy when this menu entry asks for it
                        if (menu.getJSONObject(3).getJSONArray("menu").getJSONObject(0).get("proxy") == true) {
                            // The rule sends traffic to "ip:port", and addDirect adds direct
                            // connection as a fallback. The override applies to the app's
                            // WebViews, not only this one. The flag matches only a JSON boolean
                            // true, so a string "true" or the number 1 leads to the else branch.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$proxyPort")
                                .addDirect()
                                .build()
                            ProxyController.getInstance().setProxyOverride(proxyConfig, { }, { })
                        } else {
                            // Clearing in the other case means an override set earlier does not
                            // carry over to this page.
                            ProxyController.getInstance().clearProxyOverride({ }, { })
                        }
                        myWebView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Only an auth challenge from the proxy host, compared
                                // case-insensitively, receives the configured credentials. Any
                                // other host gets the default handling.
                                if (host.equals("$proxyIp", ignoreCase = true)) {
                                    handler.proceed("$proxyUser", "$proxyPass")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            // Messenger, mail and phone links are handed to external apps
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val url = request!!.url.toString()
                                return if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith(
                                        "line:"
                                    ) || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith(
                                        "tg:"
                                    )
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try {
                                        // Returning true stops the WebView from loading the URL.
                                        // If no app can handle it, false lets the WebView try to
                                        // load it itself.
                                        startActivity(intent)
                                        true
                                    } catch (e: ActivityNotFoundException) {
                                        false
                                    }
                                } else
                                    false
                            }
                        }
                        // Looked up once here and then hidden or shown as fullscreen content, such
                        // as video, enters or leaves.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        myWebView.webChromeClient =
                            object : WebChromeClient() {
                                override fun onShowCustomView(
                                    view: View?,
                                    callback: CustomViewCallback?
                                ) {
                                    super.onShowCustomView(view, callback)
                                    bindingMpoplay.customView.visibility = View.VISIBLE
                                    toolbar.visibility = View.GONE
                                    // The content is added only after the container has been made
                                    // visible and the toolbar hidden.
                                    bindingMpoplay.customView.addView(view)
                                }
                                override fun onHideCustomView() {
                                    super.onHideCustomView()
                                    // Views are removed before the container is hidden, so the
                                    // next fullscreen view starts in an empty container.
                                    bindingMpoplay.customView.removeAllViews()
                                    bindingMpoplay.customView.visibility = View.GONE
                                    toolbar.visibility = View.VISIBLE
                                }
                            }
                        // Called last, so the proxy, the clients and the key handling are all in
                        // place before the first load starts.
                        getData()
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }
    /**
     * Repeats the config request with the same headers but reads only the page URL. Unlike
     * onViewCreated, it does not check isAdded.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        val url = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(0).get("url")
                        // Clearing history makes the loaded page the bottom of the back stack.
                        // canGoBack then becomes false there, and the double-press exit logic
                        // takes over.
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
