/*
 * Shows one configured web page in a WebView, driven by a JSON configuration fetched over HTTP.
 * onCreateView inflates the binding, and onViewCreated sets up the WebView and requests the
 * configuration. On success, that callback logs an analytics event, wires the activity's refresh
 * button, tints the progress bar, installs back-key handling, applies or clears a WebView proxy,
 * and sets both clients before calling getData. getData fetches the configuration again and loads
 * the entry's url. Both paths read the same entry: element 1 of "data.menu", then element 3 of
 * that element's own "menu" array.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu04Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * The binding created in onCreateView must exist before onViewCreated and its callbacks use it.
 */
class menu04Fragment : Fragment() {
    /**
     * Assigned in onCreateView and read by every later callback; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bindingMpoplay: FragmentMenu04Binding
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always falls outside the window.
     */
    private var mBackPressed: Long = 0
    /**
     * Exit window in milliseconds. A toast at t=10000 followed by a press at t=10300 gives 10500 >
     * 10300, so the app exits; a press at t=10600 shows the toast again and restarts the window.
     */
    private val TIME_INTERVAL = 500
    private lateinit var analytics: FirebaseAnalytics

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        bindingMpoplay = FragmentMenu04Binding.inflate(inflater, container, false)


        val root: View = bindingMpoplay.root
        return root
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before the request starts, so the response callback can log through it.
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        // Script and DOM storage are enabled for pages that depend on them.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // A transparent background lets the fragment's own background show until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        // Together with overview mode, the page is laid out at its declared viewport width and
        // zoomed out to fit the screen.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // This fetches the same configuration as getData, which it starts once its setup is done.
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                // The parsing below expects data.proxy, data.color, data.toast and data.menu to be
                // present. getJSONObject and getJSONArray throw JSONException when a key or index
                // is absent.
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        val ObjData = result.get().obj().getJSONObject("data")
                        // The proxy values stay as untyped JSON values and are turned into strings
                        // only where they are used.
                        val proxyIp = ObjData.getJSONObject("proxy")["ip"]
                        val proxyPort = ObjData.getJSONObject("proxy")["port"]
                        val proxyUsername = ObjData.getJSONObject("proxy")["username"]
                        val proxyPassword = ObjData.getJSONObject("proxy")["password"]

                        val arrayMenu = ObjData.getJSONArray("menu")
                        val progressBarColor = ObjData.getJSONObject("color")["progress_bar"]
                        val refreshButtonString = ObjData.getJSONObject("toast")["refresh_button"]
                        val backButtonString = ObjData.getJSONObject("toast")["back_button"]

                        // Indices 1 and 3 pick the same menu entry that getData loads and that
                        // supplies the proxy flag below.
                        val subMenuName = arrayMenu.getJSONObject(1)["sub_menu"]
                        val itemMenuName = arrayMenu.getJSONObject(1).getJSONArray("menu").getJSONObject(3)["name"]
                        // Logs a select-item event with the sub menu name as content type and the
                        // entry name as item name.
                        val params = ParametersBuilder()
                        params.param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenuName.toString())
                        params.param(FirebaseAnalytics.Param.ITEM_NAME, itemMenuName.toString())
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params.bundle)

                        // The refresh button lives in the activity's layout. setOnClickListener
                        // keeps one listener, so a later configuration replaces this one.
                        val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            showCustomToast(Toast(requireActivity()), refreshButtonString.toString(), requireActivity())
// Remove the previous animation
                            refreshButton.clearAnimation()
// Start a new animation each time the button is clicked
                            fun startAnimation() {
                                // The pivot is the button's centre in pixels; a width of 48 gives
                                // a pivot x of 24f after integer division.
                                val animation = RotateAnimation(
                                    0f, 360f,
                                    (refreshButton.width / 2).toFloat(),
                                    (refreshButton.height / 2).toFloat()
                                )
                                // fillAfter keeps the end rotation, and 360 degrees looks the same
                                // as the start.
                                animation.fillAfter = true
                                // With two repeats the button turns three times, about 3000 ms in
                                // total.
                                animation.repeatCount = 2 // repeat 2 more times
                                animation.duration = 1000 // 1000 milliseconds per rotation
                                refreshButton.startAnimation(animation)
                            }
                            startAnimation()

                        }

                        // SRC_IN recolours the spinner with the configured colour.
                        // Color.parseColor accepts strings such as "#FF0000" and throws
                        // IllegalArgumentException on unknown ones.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(progressBarColor.toString()),
                                BlendModeCompat.SRC_IN
                            )

                        // An OnKeyListener only receives keys while its view has focus, so the
                        // WebView must hold focus to see the back key.
                        webView.requestFocus()
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Navigation history inside the page is used up before the exit
                                // logic is reached.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                } else if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    // MainActivity is restarted on top of the cleared task with
                                    // LOGOUT set to true, and this activity finishes.
                                    val n = Intent(getActivity(), MainActivity::class.java)
                                    n.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    n.putExtra("LOGOUT", true)
                                    startActivity(n)
                                    requireActivity().finish()
                                    return@setOnKeyListener false
                                } else {
                                    showCustomToast(
                                        Toast(requireActivity()),
                                        backButtonString.toString(),
                                        requireActivity()
                                    )
                                    // Records this press, so a second press within TIME_INTERVAL
                                    // takes the exit branch.
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // The other back events, such as its key-down, are reported as
                            // consumed; every other key reaches the page.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // The proxy flag comes from the same menu entry. It is compared with true,
                        // so only a JSON boolean true enables the proxy; a string "true" does not.
                        val proxyP = arrayMenu.getJSONObject(1).getJSONArray("menu")
                            .getJSONObject(3)["proxy"]
                        if (proxyP == true) {
                            val proxyConfig: ProxyConfig =
                                ProxyConfig
                                    .Builder()
                                    .addProxyRule("$proxyIp:$proxyPort")
                                    .addDirect()
                                    .build()
                            // ProxyController applies the override to every WebView in the app's
                            // process, not only this one.
                            ProxyController.getInstance()
                                .setProxyOverride(proxyConfig, {}, {})
                        } else {
                            // Clears an override that an earlier configuration may have set.
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }
                        webView.setWebViewClient(object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials are sent only when the proxy is on and the
                                // challenging host matches the proxy ip, ignoring case. Any other
                                // challenge gets WebViewClient's default handling, which cancels
                                // the request.
                                if (proxyP == true && host.equals(proxyIp.toString(), ignoreCase = true)) {
                                    handler.proceed(
                                        proxyUsername.toString(),
                                        proxyPassword.toString()
                                    )
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // The URL is compared as a full string, including its scheme.
                                val url: String = request!!.url.toString()
                                // These are prefix checks on the whole URL, and "facebook" matches
                                // anywhere in it; such a link is handed to an outside app.
                                if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith(
                                        "line:"
                                    ) || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith(
                                        "tg:"
                                    )
                                ) {
                                    // The link is opened with ACTION_VIEW on the parsed URI, so
                                    // the system picks the app.
                                    val i = Intent(Intent.ACTION_VIEW)
                                    i.data = Uri.parse(url)
                                    try {
                                        startActivity(i)
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                        // No outside app takes it, so it loads below.
                                    }
                                }
                                // Returning false lets the WebView load the URL itself.
                                return false
                            }
                        })

                        // The toolbar is looked up once and captured by the chrome client below.
                        val tb = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.setWebChromeClient(object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                // Full-screen content, such as video, goes into customView while
                                // the toolbar is hidden.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                tb.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Reverses onShowCustomView: the content is dropped, the container
                                // is hidden and the toolbar comes back.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                tb.visibility = View.VISIBLE
                            }
                        })
                        // Called last, so the first page load already uses the proxy setting, both
                        // clients and the key handling.
                        getData()
                    }
                }
            }
    }

    /**
     * Fetches the configuration again with the same headers and loads the selected entry's url.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        val ObjData = result.get().obj().getJSONObject("data")
                        // This is the same entry at indices 1 then 3 that onViewCreated reads for
                        // analytics and the proxy flag.
                        val ArrayData =
                            ObjData.getJSONArray("menu").getJSONObject(1)
                                .getJSONArray("menu").getJSONObject(3)
                        val url = ArrayData["url"].toString()
                        // History is cleared before loading, so the loaded page becomes the first
                        // history entry. Back from that page reaches the exit logic instead of an
                        // older page.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url)
                    }
                }
            }

    }
}
