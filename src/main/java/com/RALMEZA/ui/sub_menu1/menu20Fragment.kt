/*
 * Shows a web page in an ad-blocking WebView whose settings come from a JSON config fetched with a
 * bearer token and branch and currency headers. onViewCreated sets up the WebView and then, on a
 * successful config response, logs an analytics event, wires the activity's refresh button and
 * back-key handling, tints the progress bar, sets or clears a WebView proxy override, and installs
 * the WebViewClient and WebChromeClient. Only after all of that does it call getData, which
 * fetches the config again and loads the page URL. Both requests read the same entry: index 9 of
 * the "menu" array inside element 2 of the top-level "menu" array.
 */
package com.RALMEZA.ui.sub_menu1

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
import androidx.core.graphics.toColorInt
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController

import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu20Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import org.adblockplus.libadblockplus.android.webview.AdblockWebView

import java.util.concurrent.Executor

class menu20Fragment : Fragment() {
    /**
     * Time in ms of the last root-level back press that showed the toast. It starts at zero, so
     * the first such press always shows the toast, because 0 + 500 is far below the current time.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in ms for a second back press to count as exit. For example, a first press at t=1000
     * and a second at 1400 gives 1500 > 1400, so the app exits; a second press at 1600 shows the
     * toast again and moves the timestamp to 1600.
     */
    private val TIME_INTERVAL = 500
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var bindingMpoplay: FragmentMenu20Binding
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        bindingMpoplay = FragmentMenu20Binding.inflate(inflater, container, false)
        // Loading starts once onViewCreated has finished the WebView settings.
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before the request starts because the response callback logs through it.
        analytics = Firebase.analytics

        val webView: AdblockWebView = bindingMpoplay.webView

        // JavaScript and DOM storage are on for page scripts; file access is off and content
        // access is on.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = true
        // Together with loadWithOverviewMode, the page is laid out at its viewport meta width and
        // then zoomed out to fit the screen width.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // This repeats the request made in getData, which starts once this setup is done.
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Failure -> {
                        // Without the config nothing below is set up and the page stays empty.
                    }
                    is Result.Success -> {
                        // obj() parses the body as a JSONObject; each getJSONObject or
                        // getJSONArray below throws JSONException if its key is missing or has
                        // another type.
                        val data = result.get().obj()
                        val jsondata = data.getJSONObject("data")
                        // The proxy fields are read with get(), so they stay untyped and later
                        // become text through toString() or a string template.
                        val ip = jsondata.getJSONObject("proxy").get("ip")
                        val port = jsondata.getJSONObject("proxy").get("port")
                        val username = jsondata.getJSONObject("proxy").get("username")
                        val password = jsondata.getJSONObject("proxy").get("password")
                        val menuArray = jsondata.getJSONArray("menu")
                        val pbcolor = jsondata.getJSONObject("color").get("progress_bar")
                        val refresh = jsondata.getJSONObject("toast").get("refresh_button")
                        val backpress = jsondata.getJSONObject("toast").get("back_button")
                        // getJSONObject(2) and then getJSONObject(9) pick this screen's entry;
                        // either throws JSONException if its array is shorter.
                        val subMenu = menuArray.getJSONObject(2).get("sub_menu")
                        val itemName =
                            menuArray.getJSONObject(2).getJSONArray("menu").getJSONObject(9).get(
                                "name"
                            )

                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(
                                FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString()
                            )
                            param(
                                FirebaseAnalytics.Param.ITEM_NAME, itemName.toString()
                            )
                        }

                        // The hosting activity must be a MainActivity, or this cast throws
                        // ClassCastException.
                        val mainActivity: MainActivity = context as MainActivity


                        val refreshButton: View = mainActivity.findViewById(R.id.refreshButton)
                        // setOnClickListener replaces any listener already on the activity's
                        // shared refresh button, so the last screen that sets it decides what a
                        // tap does.
                        refreshButton.setOnClickListener {
                            webView.reload()
                            showCustomToast(
                                Toast(requireActivity()),
                                refresh.toString(),
                                requireActivity())

                            // Stops a spin still running from an earlier tap, so each tap starts a
                            // fresh rotation.
                            refreshButton.clearAnimation()

                            // This constructor takes absolute pivot offsets in pixels from the
                            // view's left and top edges, so half the width and height turn the
                            // button around its center. For example, a 48x48 button pivots at
                            // 24,24.
                            val rotate = RotateAnimation(
                                0f,
                                360f,
                                (refreshButton.width /2).toFloat(),
                                (refreshButton.height /2).toFloat()
                            )

                            rotate.fillAfter = true
                            // A repeatCount of 2 gives three runs in all, which is 3 seconds at
                            // 1000 ms each; fillAfter keeps the final 360° state, which looks the
                            // same as the start.
                            rotate.repeatCount = 2
                            rotate.duration = 1000

                            refreshButton.startAnimation(rotate)
                        }


                        // toColorInt throws IllegalArgumentException for text it cannot parse as a
                        // color; SRC_IN paints the spinner's own shape in that color.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                pbcolor.toString().toColorInt(), BlendModeCompat.SRC_IN)
                        // The WebView needs focus so that key events reach the OnKeyListener set
                        // below.
                        webView.requestFocus()
                        // Only ACTION_UP acts, so one press triggers once. The ACTION_DOWN of back
                        // falls through to the last return and is consumed there.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_UP)) {
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                } else {
                                    // At the root page, a second back press within TIME_INTERVAL
                                    // of the one that showed the toast leaves the screen.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // Restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and a
                                        // LOGOUT extra and finishes this activity. Returning false
                                        // lets the event pass on.
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {

                                        showCustomToast(
                                            Toast(requireActivity()),
                                            backpress.toString(),
                                            requireActivity())

                                        // The timestamp is stored only when the toast is shown, so
                                        // the exit window counts from the first press.
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                }
                                return@setOnKeyListener true
                            }
                            // Other back events are consumed; every other key goes on to the
                            // WebView's default handlers.
                            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // Only a JSON boolean true equals true here; a string "true" or a missing
                        // flag leads to the else branch.
                        if (menuArray.getJSONObject(2).getJSONArray("menu").getJSONObject(9)
                                .get("proxy") == true
                        ) {
                            // Routes the WebView's traffic through ip:port, with a
                            // direct-connection rule added after it; the override is process-wide,
                            // not limited to this WebView.
                            val proxyConfig =
                                ProxyConfig.Builder().addProxyRule("$ip:$port").addDirect().build()
                            // the completion callback is never run
                            val executor = Executor { }
                            val listener = Runnable { }
                            ProxyController.getInstance()
                                .setProxyOverride(proxyConfig, executor, listener)
                        } else {
                            // Clears any override that an earlier screen set, so a proxy does not
                            // carry over into this page.
                            val executor = Executor { }
                            val listener = Runnable { }
                            ProxyController.getInstance().clearProxyOverride(executor, listener)
                        }

                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String,
                            ) {
                                // Credentials are supplied only when the challenging host matches
                                // the proxy IP, ignoring case; any other host gets the default
                                // handling.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(
                                        username.toString(), password.toString()
                                    )
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?, request: WebResourceRequest?
                            ): Boolean {
                                // The request is assumed to be non-null here.
                                val url = request!!.url.toString()
                                // These are prefix checks and one substring check, so any URL
                                // containing "facebook", such as a path word, is also sent out as
                                // an ACTION_VIEW intent instead of loading in the WebView.
                                if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith(
                                        "line:"
                                    ) || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith(
                                        "tg:"
                                    )
                                ) {


                                    // ACTION_VIEW with the URL as data lets the system choose an
                                    // app by the URL's scheme.
                                    val externalIntent = Intent(Intent.ACTION_VIEW)
                                    externalIntent.data = Uri.parse(url)
                                    try {
                                        startActivity(externalIntent)
                                    } catch (e: ActivityNotFoundException) {
                                        // No app takes it, so it loads normally.
                                        return false
                                    }


                                    // Returning true tells the WebView not to load the URL itself.
                                    return true
                                }
                                return false
                            }
                        }

                        // The toolbar is looked up once here and captured by both full-screen
                        // callbacks below.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?, callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                // For full-screen content such as video, the custom view container
                                // is shown and the toolbar hidden; onHideCustomView below reverses
                                // each step.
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
                        // Called last, so the page starts loading only after the clients, proxy
                        // and key handling are in place.
                        getData()
                    }
                }
            }
    }

    /**
     * Sends the same request with the same headers and reads the page URL from the same menu entry
     * used by onViewCreated.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        val data = result.get().obj()
                        val url = data.getJSONObject("data").getJSONArray("menu").getJSONObject(2)
                            .getJSONArray("menu").getJSONObject(9).get("url")
                        val webView: WebView = bindingMpoplay.webView
                        // Clears earlier back/forward history before the load, so earlier pages
                        // are not back targets and back at this page reaches the double-press
                        // logic.
                        webView.clearHistory()
                        webView.loadUrl(url.toString())
                    }
                }
            }
    }
}
