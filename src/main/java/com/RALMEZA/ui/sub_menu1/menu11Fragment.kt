/*
 * Shows a remote web page inside an ad-blocking WebView that is set up from a JSON config fetched
 * with a bearer token and branch and currency headers. onCreateView inflates the binding, and
 * onViewCreated applies the WebView settings and then requests the config. On success it logs an
 * analytics event, wires the activity's refresh button, tints the progress bar, installs the
 * back-key handling, sets or clears a proxy, and installs the page and fullscreen clients. Only
 * after that does getData request the config again and load the page URL. bindingMpoplay and
 * mBackPressed are the state shared between the callbacks.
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
import android.view.animation.Animation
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
import com.RALMEZA.qwerty.databinding.FragmentMenu11Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase

import org.adblockplus.libadblockplus.android.webview.AdblockWebView

@Suppress("DEPRECATION")
class menu11Fragment : Fragment() {

    /**
     * Assigned in onViewCreated before the config request starts, so the success callback can log
     * to it.
     */
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Set in onCreateView; onViewCreated, the WebView clients and getData all reach the views
     * through it.
     */
    lateinit var bindingMpoplay: FragmentMenu11Binding
    /**
     * Time in milliseconds of the last back press that showed the toast; 0 means none yet, so the
     * first press never counts as a double press.
     */
    private var mBackPressed: Long = 0
    /**
     * Milliseconds within which a second back press, with no WebView history left, leaves the
     * screen.
     */
    private val TIME_INTERVAL = 500


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu11Binding.inflate(inflater, container, false)
        // The page URL is fetched once the config request in onViewCreated has set the client,
        // proxy and key handlers.
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        analytics = Firebase.analytics
        val thisWeb: AdblockWebView = bindingMpoplay.webView
        // JavaScript, DOM storage, file and content access are enabled before any page loads; wide
        // viewport with overview mode fits the page width to the screen.
        thisWeb.settings.javaScriptEnabled = true
        thisWeb.settings.setSupportZoom(false)
        thisWeb.settings.domStorageEnabled = true
        thisWeb.setBackgroundColor(Color.TRANSPARENT)
        thisWeb.settings.allowFileAccess = true
        thisWeb.settings.allowContentAccess = true
        thisWeb.settings.useWideViewPort = true
        thisWeb.settings.loadWithOverviewMode = true
        thisWeb.settings.loadsImagesAutomatically = true

        // The config request runs asynchronously and its callback does all the remaining setup.
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token.toString())
            .header(mapOf("branchId" to "${API.branchId}","currencyId" to "${API.currencyId}"))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        // The config must contain data with proxy, menu, color and toast objects;
                        // org.json throws JSONException when a key or index is missing.
                        val data = result.get().obj().getJSONObject("data")
                        val rawObj = data.getJSONObject("proxy")
                        // get returns untyped values; they are turned into text later through
                        // string templates or toString.
                        val ip = rawObj.get("ip")
                        val port = rawObj.get("port")
                        val username = rawObj.get("username")
                        val password = rawObj.get("password")
                        val rawArray = data.getJSONArray("menu")
                        val rawObjColor =  data.getJSONObject("color")
                        val rawObjToast =  data.getJSONObject("toast")
                        val pb = rawObjColor.get("progress_bar")
                        val refresh = rawObjToast.get("refresh_button")
                        val back = rawObjToast.get("back_button")
                        // The menu entry at index 2 is the one this screen shows; the first item
                        // of its inner menu array supplies the name here, and the proxy flag and
                        // the URL further down.
                        val subMenu = rawArray.getJSONObject(2).get("sub_menu")
                        val name = rawArray.getJSONObject(2).getJSONArray("menu").getJSONObject(0).get("name")

                        // Records a select-item event whose content type is the entry's sub_menu
                        // value and whose item name is the inner name.
                        val params = ParametersBuilder()
                        params.param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString())
                        params.param(FirebaseAnalytics.Param.ITEM_NAME, name.toString())
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params.bundle)

                        // The refresh button lives in the activity layout, so the hosting activity
                        // has to be MainActivity and still attached.
                        val mainActivity = context as MainActivity?
                        val btnReload: View = mainActivity!!.findViewById(R.id.refreshButton)
                        btnReload.setOnClickListener {
                            thisWeb.reload()
                            showCustomToast(Toast(requireActivity()),refresh.toString(),requireActivity())
                            btnReload.clearAnimation()
                            // Calling clearAnimation first restarts the spin on every tap. The
                            // pivot is the button's centre in pixels, and a repeatCount of 2 gives
                            // three turns of one second each. fillAfter keeps the final angle.
                            val animate: Animation = RotateAnimation(0f, 360f, (btnReload.width / 2).toFloat(), (btnReload.height / 2).toFloat())
                            animate.fillAfter = true
                            animate.repeatCount = 2
                            animate.duration = 1000
                            btnReload.startAnimation(animate)
                        }

                        // SRC_IN keeps the spinner's shape and paints it in the config color;
                        // parseColor throws on a string it cannot read.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat
                                .createBlendModeColorFilterCompat(
                                    Color.parseColor(pb.toString()),
                                    BlendModeCompat.SRC_IN)

                        // The WebView needs focus so that its key listener receives the back key.
                        thisWeb.requestFocus()
                        // Back first walks the WebView history. With no history left, a press
                        // inside the window exits and any other press shows the toast. Example: a
                        // press at 10000 shows the toast and stores 10000; a press at 10300 exits
                        // because 10500 > 10300; a press at 10600 would instead show the toast
                        // again.
                        thisWeb.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (thisWeb.canGoBack()) {
                                    thisWeb.goBack()
                                    return@setOnKeyListener true
                                }
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    val intent = Intent(activity, MainActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    intent.putExtra("LOGOUT", true)
                                    startActivity(intent)
                                    requireActivity().finish()
                                    // The activity is restarted with LOGOUT set and
                                    // FLAG_ACTIVITY_CLEAR_TOP, and this one finishes; false leaves
                                    // the event unconsumed.
                                    return@setOnKeyListener false
                                } else {
                                    showCustomToast(Toast(requireActivity()),back.toString(),requireActivity())
                                }
                                mBackPressed = System.currentTimeMillis()
                                return@setOnKeyListener true
                            }
                            // Other back events are reported as consumed; every other key event
                            // goes on to the WebView's own handling.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                        // The flag must be the JSON boolean true; a string "true" does not equal
                        // Boolean true and takes the clear branch.
                        if (rawArray.getJSONObject(2).getJSONArray("menu").getJSONObject(0).get("proxy") == true) {
                            // The rule is the host and port joined by a colon; addDirect lets
                            // requests that do not match fall back to a direct connection.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("${ip}" + ":" + "${port}")
                                .addDirect()
                                .build()
                            // ProxyController overrides apply to every WebView in the app process,
                            // not just this one.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }
                        thisWeb.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Proxy credentials are given only to a host equal to the
                                // configured ip, ignoring case; other hosts get the default
                                // handling.
                                if (host.equals("${ip}", ignoreCase = true)) {
                                    handler.proceed("${username}", "${password}")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // A non-null request is assumed here.
                                val cUrl = request!!.url.toString()
                                // Messaging, social and contact links are handed to other apps
                                return when {
                                    // The facebook check is a substring match, so any URL that
                                    // contains "facebook" anywhere, even in its path or query, is
                                    // handed to another app.
                                    cUrl.startsWith("whatsapp:") || cUrl.contains("facebook") || cUrl.startsWith(
                                        "line:"
                                    ) || cUrl.startsWith("mailto:") || cUrl.startsWith("tel:") || cUrl.startsWith(
                                        "tg:"
                                    ) -> {
                                        // If no installed app handles the link, returning false
                                        // lets the WebView try to load it itself.
                                        val i = Intent(Intent.ACTION_VIEW)
                                        i.data = Uri.parse(cUrl)
                                        try {
                                            startActivity(i)
                                            true
                                        } catch (e: ActivityNotFoundException) {
                                            false
                                        }
                                    }
                                    else -> {
                                        // Any other URL loads inside the WebView.
                                        false
                                    }
                                }
                            }
                        }
                        // The activity toolbar is hidden while a fullscreen view, such as video,
                        // is shown and restored afterwards.
                        val toolbarActivity = context as MainActivity?
                        val webContainer = toolbarActivity!!.findViewById<View>(R.id.toolbar)
                        thisWeb.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                // The fullscreen view goes into customView, which is made visible
                                // over the page.
                                bindingMpoplay.customView.setVisibility(View.VISIBLE)
                                webContainer.setVisibility(View.GONE)
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing the views before hiding the container keeps a later
                                // fullscreen view from stacking on an old one.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.setVisibility(View.GONE)
                                webContainer.setVisibility(View.VISIBLE)
                            }
                        }
                        // Called last so the page loads only after the clients, the proxy and the
                        // key handling are in place.
                        getData()
                    }
                }
            }
    }

    /**
     * Fetches the same config again and loads the URL of the first item in the inner menu of menu
     * entry 2 into the WebView.
     */
    private fun getData(){

        API.url
            .httpGet()
            .authentication()
            .bearer(API.token.toString())
            .header(mapOf("branchId" to "${API.branchId}","currencyId" to "${API.currencyId}"))
            .responseJson { _, _, result ->
                if (result is Result.Success) {
                    val data = result.get().obj().getJSONObject("data")
                    val rawArray = data.getJSONArray("menu")
                    val url = rawArray.getJSONObject(2).getJSONArray("menu").getJSONObject(0).get("url")
                    // History is cleared before the load so that back presses cannot return to
                    // pages shown earlier, and the first page goes straight to the exit check.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl("${url}")
                } else if (result is Result.Failure) {
                    // Without the config the page stays empty.
                }
            }

    }

}
