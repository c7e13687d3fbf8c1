/*
 * Shows a web page from a remote JSON config in an ad-blocking WebView. onCreateView inflates the
 * binding, and onViewCreated sets the WebView settings and then fetches the config. On success,
 * the config sets up analytics, the activity's refresh button, the progress colour, back-key
 * handling, an app-wide proxy, the link and auth client and fullscreen video. It then calls
 * getData, which fetches the same endpoint again and loads the page URL from it. The binding and
 * the back-press time are shared by these callbacks, and the page is loaded only after all of that
 * setup has run.
 */
package com.RALMEZA.ui.sub_menu0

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
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu08Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu08Fragment : Fragment() {
    /**
     * Set in onCreateView; the response handlers read it later, so they assume the view has been
     * created.
     */
    lateinit var bindingMpoplay: FragmentMenu08Binding
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Time in milliseconds of the last back press that showed the toast. It starts at 0, so the
     * first press never leaves the screen.
     */
    private var mBackPressed: Long = 0
    /**
     * In milliseconds. For example, a press at 10000 stores 10000; a second press at 10400 leaves,
     * because 10500 > 10400, while one at 10600 only shows the toast again.
     */
    private val TIME_INTERVAL: Int = 500

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        bindingMpoplay = FragmentMenu08Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before the request, because the success handler logs through it.
        analytics = Firebase.analytics
        val webMpoplay: AdblockWebView = bindingMpoplay.webView
        // These settings are applied before any URL is loaded; the load happens later, in getData.
        webMpoplay.settings.javaScriptEnabled = true
        webMpoplay.settings.setSupportZoom(false)
        webMpoplay.settings.domStorageEnabled = true
        webMpoplay.setBackgroundColor(Color.TRANSPARENT)
        webMpoplay.settings.allowFileAccess = true
        webMpoplay.settings.allowContentAccess = true
        webMpoplay.settings.useWideViewPort = true
        webMpoplay.settings.loadWithOverviewMode = true
        webMpoplay.settings.loadsImagesAutomatically = true

        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
            if (!isAdded) return@responseJson
            // Reached only while the fragment is still attached, so requireActivity and the
            // context casts below have an activity.
            when (result) {
                is Result.Success -> {
                    // This response comes from the same endpoint as getData but is requested
                    // separately. It configures the view, then getData's response loads the page.
                    val data1Mpoplay = result.get().obj().getJSONObject("data")
                    // Each value is read with the JSONObject get operator, so a missing key throws
                    // JSONException instead of returning null.
                    val dataMpoplay = data1Mpoplay.getJSONObject("proxy")
                    val ip = dataMpoplay["ip"]
                    val port = dataMpoplay["port"]
                    val username = dataMpoplay["username"]
                    val password = dataMpoplay["password"]
                    val dataArrayMpoplay = data1Mpoplay.getJSONArray("menu")
                    val colorsProgressArrayMpoplay = data1Mpoplay.getJSONObject("color")
                    val colorProgress = colorsProgressArrayMpoplay["progress_bar"]
                    val toastRefreshArrayMpoplay = data1Mpoplay.getJSONObject("toast")
                    val refreshButton = toastRefreshArrayMpoplay["refresh_button"]
                    val backButton = toastRefreshArrayMpoplay["back_button"]
                    val menuArrayJson = dataArrayMpoplay.getJSONObject(1)
                    val subMenu = menuArrayJson["sub_menu"]
                    val menuArrayJsonMenuArray = menuArrayJson.getJSONArray("menu")
                    val item = menuArrayJsonMenuArray.getJSONObject(7)
                    val name = item["name"]

                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, "$subMenu")
                        param(FirebaseAnalytics.Param.ITEM_NAME, "$name")
                    }
                    // The button belongs to the activity layout, and this cast needs the host to
                    // be MainActivity.
                    val refreshView: View = (context as MainActivity).findViewById(R.id.refreshButton)
                    refreshView.setOnClickListener {
                            webMpoplay.reload()
                            val toast = Toast(requireActivity())
                            val refreshButtonMpoplayRun = refreshButton.toString()
                            showCustomToast(toast, refreshButtonMpoplayRun, requireActivity())
                            refreshView.clearAnimation()
                            // Pivots at the view's centre in pixels; a 96 by 96 view turns about
                            // (48, 48).
                            val rotate = RotateAnimation(
                                0f,
                                360f,
                                (refreshView.width / 2).toFloat(),
                                (refreshView.height / 2).toFloat()
                            )
                            rotate.fillAfter = true
                            // Two repeats make three full turns, so the spin lasts 3000 ms at 1000
                            // ms each.
                            rotate.repeatCount =
                                2
                            rotate.duration = 1000
                            refreshView.startAnimation(rotate)
                        }
                    // SRC_IN tints the spinner with the configured colour; Color.parseColor throws
                    // IllegalArgumentException on a value it cannot parse.
                    bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor("$colorProgress"),
                            BlendModeCompat.SRC_IN
                        )
                    // The WebView needs focus to receive the back key in the listener below.
                    webMpoplay.requestFocus()
                    // Back navigates the page history; a second press within TIME_INTERVAL leaves the screen
                    webMpoplay.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                            // getData clears the history before its load, so back cannot return
                            // past the configured page.
                            if (webMpoplay.canGoBack()) {
                                webMpoplay.goBack()
                                return@OnKeyListener true
                            } else {
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    // CLEAR_TOP with the LOGOUT extra goes back to MainActivity,
                                    // and this activity is then finished.
                                    val intent = Intent(activity, MainActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    intent.putExtra("LOGOUT", true)
                                    startActivity(intent)
                                    requireActivity().finish()
                                    return@OnKeyListener false
                                } else {
                                    val toast = Toast(requireActivity())
                                    val backButtonMpoplayRun = backButton.toString()
                                    showCustomToast(
                                        toast,
                                        backButtonMpoplayRun,
                                        requireActivity()
                                    )
                                }
                                mBackPressed = System.currentTimeMillis()
                            }
                        }
                        // The other back events, such as its ACTION_DOWN, are consumed here; every
                        // other key goes on to the WebView.
                        keyCode == KeyEvent.KEYCODE_BACK
                    })
                    // Only a JSON boolean true matches; a string "true" or false takes the else
                    // branch, and a missing key throws.
                    if(dataArrayMpoplay.getJSONObject(1).getJSONArray("menu").getJSONObject(7).get("proxy") == true){
                        val proxyUrl = "$ip:$port"

                        val proxyConfig =
                            ProxyConfig.Builder().addProxyRule(proxyUrl).addDirect().build()

                        // ProxyController applies to every WebView in the app process, not only
                        // this one; the executor and listener lambdas do nothing.
                        ProxyController.getInstance().setProxyOverride(proxyConfig, {
                        }, {
                        })
                    }else{
                        // Clearing the override keeps a proxy set for another entry from staying
                        // active here.
                        ProxyController.getInstance().clearProxyOverride({
                        }, {
                        })
                    }
                    webMpoplay.webViewClient = object : WebViewClient() {
                        override fun onReceivedHttpAuthRequest(
                            view: WebView, handler: HttpAuthHandler,
                            host: String, realm: String,
                        ) {
                            // Credentials go only to a host equal to the proxy ip, ignoring case;
                            // any other host gets the default handling.
                            if (host.equals(ip.toString(), ignoreCase = true)) {
                                handler.proceed(username.toString(), password.toString())
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }

                        // Messenger, mail and phone links are handed to external apps
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            // Assumes the request is never null.
                            val url = request!!.url.toString()
                            // The facebook check matches the text anywhere in the URL, not only as
                            // a scheme. Any match is sent to an external app, and the WebView does
                            // not load it unless no app takes it.
                            if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith(
                                    "mailto:"
                                ) || url.startsWith("tel:") || url.startsWith("tg:")
                            ) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                try {
                                    startActivity(intent)
                                    return true
                                } catch (e: ActivityNotFoundException) {
                                }
                            }
                            // Returning false lets the WebView load the URL itself, also when no
                            // external app took it.
                            return false
                        }
                    }

                    val toolbar: View =
                        (context as MainActivity).findViewById<View>(R.id.toolbar)
                    // Fullscreen video is moved into customView with the toolbar hidden, and
                    // onHideCustomView reverses both steps.
                    webMpoplay.webChromeClient = object : WebChromeClient() {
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
                    // Called last, so the page loads only after the clients, the key listener and
                    // the proxy are in place.
                    getData()
                }

                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }
        }
    }

    /**
     * Sends the same authenticated request as onViewCreated and reads the url at menu 1, entry 7.
     * It has no isAdded check before it uses the binding.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val responseMpoplay = result.get()
                    val jsonObjectMpoplay = responseMpoplay.obj().getJSONObject("data")
                    val dataArrayMpoplay = jsonObjectMpoplay.getJSONArray("menu")
                    val dataArrayJson = dataArrayMpoplay.getJSONObject(1)
                    val SubMenuArrayJson = dataArrayJson.getJSONArray("menu")
                    val itemMpoplay = SubMenuArrayJson.getJSONObject(7)
                    val url = itemMpoplay["url"]
                    // Clearing the history before the load keeps canGoBack false until the user
                    // navigates within the new page.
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
