/*
 * Shows a web page in a WebView, using a remote JSON configuration for the page URL, proxy,
 * colours and toast texts. onViewCreated fetches that configuration with an authenticated GET. It
 * then sets up the toolbar refresh button, the progress bar tint, back-key handling, optional
 * proxy routing with HTTP auth, links that open other apps, and fullscreen views. Only after that
 * does getData fetch the configuration a second time and load the URL. Every step reads the
 * binding stored in onCreateView, so that method must run first.
 */
package com.RALMEZA.ui.sub_menu1

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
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
import com.RALMEZA.qwerty.databinding.FragmentMenu19Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu19Fragment : Fragment() {
    /**
     * Time of the last back press made when the WebView had no history. It starts at 0, so the
     * first such press always shows the toast instead of leaving.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds in which a second back press counts as a double press.
     */
    private val TIME_INTERVAL = 500
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Assigned in onCreateView and read later by onViewCreated, getData and the WebView client
     * callbacks.
     */
    lateinit var bindingMpoplay: FragmentMenu19Binding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        val binding = FragmentMenu19Binding.inflate(inflater, container, false)
        bindingMpoplay = binding
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        val settings = webView.settings
        // These settings are applied before any URL is loaded, because loading happens only later
        // in getData.
        settings.javaScriptEnabled = true
        settings.setSupportZoom(false)
        settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.loadsImagesAutomatically = true

        // Builds a GET with a bearer token plus branchId and currencyId headers; inside the with
        // block, responseJson is called on this built request.
        with(API.url.httpGet().authentication().bearer(API.token).header(
            mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)
        )) {
            // The response can arrive after the fragment is detached, so the isAdded check returns
            // early before requireActivity or the context cast could fail.
            responseJson { request, response, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Success -> {
                        // The org.json getters throw JSONException if data, proxy, menu, color or
                        // toast is missing, or if an index is out of range.
                        val jsonObject = result.get().obj().getJSONObject("data")
                        val ip =
                            jsonObject.getJSONObject("proxy").get("ip")
                        val port =
                            jsonObject.getJSONObject("proxy").get("port")
                        val username =
                            jsonObject.getJSONObject("proxy").get("username")
                        val password =
                            jsonObject.getJSONObject("proxy").get("password")
                        val jsonArray = jsonObject.getJSONArray("menu")
                        val colorProgressBar =
                            jsonObject.getJSONObject("color").get("progress_bar")
                        val textRefreshButton =
                            jsonObject.getJSONObject("toast").get("refresh_button")
                        val textBackButton =
                            jsonObject.getJSONObject("toast").get("back_button")
                        // Menu entry index 2 and its sub-item index 8 supply the analytics labels,
                        // the proxy flag and, in getData, the page URL.
                        val subMenu =
                            jsonArray.getJSONObject(2).get("sub_menu")
                        val itemName =
                            jsonArray.getJSONObject(2).getJSONArray("menu")
                                .getJSONObject(8).get("name")

                        //Send data to Firebase
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString())
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params)

                        // The refresh button and toolbar belong to the host activity's layout, so
                        // they are looked up through the context cast to MainActivity.
                        val mainActivity = context as MainActivity
                        val refreshButton: View = mainActivity.findViewById(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            Toast(requireActivity()).showCustomToast(
                                textRefreshButton.toString(),
                                requireActivity(),
                            )
                            // Clearing the running animation first makes a repeated tap restart
                            // the spin from 0 degrees.
                            refreshButton.clearAnimation()
                            // The pivot is given in pixels relative to the button, so a 48 by 48
                            // button turns around (24, 24).
                            val anim =
                                RotateAnimation(
                                    0f, 360f, (refreshButton.width / 2).toFloat(),
                                    (refreshButton.height / 2).toFloat()
                                )
                            anim.fillAfter = true
                            // repeatCount 2 gives three turns of 1000 ms each, about 3 seconds;
                            // fillAfter holds the final angle, which looks the same as the start.
                            anim.repeatCount = 2
                            anim.duration = 1000
                            refreshButton.startAnimation(anim)
                        }

                        val progressBar = bindingMpoplay.progressBar
                        // SRC_IN tints the spinner's drawable with the configured colour;
                        // Color.parseColor accepts forms such as #RRGGBB and throws
                        // IllegalArgumentException for text it cannot parse.
                        progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(colorProgressBar.toString()),
                                BlendModeCompat.SRC_IN,
                            )
                        // Focus is requested so that key events reach the key listener set next.
                        webView.requestFocus()

                        // Event listener for back button
                        webView.setOnKeyListener { _, keyCode, event ->
                            var wasHandled = keyCode == KeyEvent.KEYCODE_BACK
                            // wasHandled starts true for any back key, so both down and up are
                            // consumed. Only ACTION_UP acts, so one press takes one step.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                when (event.action) {
                                    KeyEvent.ACTION_UP -> {
                                        // Check if there is a history in WebView
                                        if (webView.canGoBack()) {
                                            // Go back in webView history
                                            webView.goBack()
                                            wasHandled = true
                                        } else {
                                            // No history: a second press within TIME_INTERVAL returns to the main activity
                                            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis())
                                            {
                                                // Example: presses at 1000 ms and 1300 ms give 1000
                                                // + 500 > 1300, so MainActivity is restarted with
                                                // CLEAR_TOP and the LOGOUT extra. A press at 1600 ms
                                                // instead shows the toast again and resets the
                                                // timer.
                                                val intent = Intent(activity, MainActivity::class.java)
                                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                intent.putExtra("LOGOUT", true)
                                                startActivity(intent)
                                                requireActivity().finish()
                                                wasHandled = false
                                            } else {
                                                Toast(requireActivity()).showCustomToast(
                                                    textBackButton.toString(),
                                                    requireActivity(),
                                                )
                                                // Records this press so that a second press inside
                                                // the window takes the restart branch.
                                                mBackPressed = System.currentTimeMillis()
                                            }
                                        }
                                    }
                                }
                            }
                            wasHandled
                        }

                        // Route the WebView through the configured proxy when it is enabled for this menu
                        if (jsonArray.getJSONObject(2).getJSONArray("menu").getJSONObject(8)
                                .get("proxy") == true
                        ) {
                            // Rules are listed in order: the host:port proxy rule first, then a
                            // direct connection added by addDirect.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()
                            // ProxyController applies its override to every WebView in the app.
                            // Neither lambda does any work, so completion is not observed.
                            ProxyController.getInstance().setProxyOverride(
                                proxyConfig,
                                {
                                },
                                {
                                })
                        } else {
                            // Clearing the override keeps a proxy set earlier in the process from
                            // applying to this page.
                            ProxyController.getInstance().clearProxyOverride({
                            },
                                {
                                }
                            )
                        }
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String,
                            ) {
                                // Credentials are sent only when the host asking for auth matches
                                // the proxy IP, ignoring case; other hosts get the default
                                // WebViewClient handling.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(
                                        username.toString(),
                                        password.toString(),
                                    )
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): Boolean {
                                val url = request!!.url.toString()
                                // URLs with these scheme prefixes, or containing "facebook"
                                // anywhere, go to other apps. For example, "tel:123" becomes an
                                // ACTION_VIEW intent for a dialer.
                                if (url.startsWith("whatsapp:") ||
                                    url.contains("facebook") ||
                                    url.startsWith("line:") ||
                                    url.startsWith("mailto:") ||
                                    url.startsWith("tel:") ||
                                    url.startsWith("tg:")
                                ) {
                                    val viewIntent = Intent(Intent.ACTION_VIEW)
                                    viewIntent.data = Uri.parse(url)
                                    // Returning true stops the WebView from loading the URL. If no
                                    // activity can handle the intent, control falls through to
                                    // false and the WebView loads the URL itself.
                                    try {
                                        startActivity(viewIntent)
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                                return false
                            }
                        }

                        // Using WebChromeClient for the view or hide fullscreen
                        val toolbar: View = (context as MainActivity).findViewById(R.id.toolbar)

                        // The toolbar is looked up once and captured. A fullscreen view such as
                        // video goes into the customView container while the toolbar is hidden.
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                mView: View?,
                                callback: WebChromeClient.CustomViewCallback?,
                            ) {
                                super.onShowCustomView(mView, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                // The container is made visible before the view is added, and
                                // onHideCustomView reverses both steps.
                                bindingMpoplay.customView.addView(mView)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing every child leaves the container empty for the next
                                // fullscreen view.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last, so the first page load already uses the key listener, proxy
                        // setting and both clients set above.
                        getData()
                    }
                    is Result.Failure -> {} // Without the config the page stays empty.
                }
            }
        }
    }

    /**
     * Repeats the same authenticated request and reads the url of sub-item index 8 under menu
     * entry index 2. It clears the WebView's back history and then loads that URL; on failure
     * nothing is loaded.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token).header(
            mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)
        ).responseJson { request, response, result ->
            when (result) {
                is Result.Success -> {
                    val data = result.get().obj().getJSONObject("data")
                    val jsonArray =
                        data.getJSONArray("menu").getJSONObject(2).getJSONArray("menu")
                    val baseMenuUrl = jsonArray.getJSONObject(8).get("url")
                    // Clearing the history before loading means the back key does not return to
                    // pages from earlier loads.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl(baseMenuUrl.toString())
                }
                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }
        }
    }
}
