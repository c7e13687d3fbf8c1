/*
 * Shows a web page in a WebView, set up from a JSON config fetched with a bearer token and branch
 * and currency headers. onViewCreated fetches the config once to log an analytics event, tint the
 * progress bar, wire the refresh and back keys, pick a proxy and install the WebView clients. Only
 * after that does getData fetch the same endpoint again to read the page URL and load it. Both
 * requests read the fourth top-level menu entry and its sixth child, so the config must have those
 * indices.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu26Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu26Fragment : Fragment() {
    /**
     * Set in onCreateView; the response callbacks later reach the WebView, progress bar and custom
     * view container through it.
     */
    lateinit var bindingMpoplay: FragmentMenu26Binding
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bindingMpoplay = FragmentMenu26Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * WebView settings are applied at once, but proxy, clients and listeners wait for the config
     * callback.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        firebaseAnalytics = Firebase.analytics
        bindingMpoplay.apply {
            webView.settings.javaScriptEnabled = true
            webView.settings.setSupportZoom(false)
            webView.settings.domStorageEnabled = true
            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.settings.allowFileAccess = true
            webView.settings.allowContentAccess = true
            webView.settings.useWideViewPort = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.loadsImagesAutomatically = true

            // The callback returns early if the fragment has been detached, because the steps
            // below call requireActivity and cast context.
            API.url.httpGet().authentication().bearer(API.token)
                .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
                .responseJson { _, _, result ->
                    if (!isAdded) return@responseJson
                    when (result) {
                        is Result.Failure -> {
                            // Without the config the page stays empty.
                        }
                        is Result.Success -> {
                            // getJSONObject and get throw JSONException on a missing key, so every
                            // field read here must be present in the response.
                            val jsonObject = result.get().obj().getJSONObject("data")
                            val ip = jsonObject.getJSONObject("proxy").get("ip")
                            val port = jsonObject.getJSONObject("proxy").get("port")
                            val username = jsonObject.getJSONObject("proxy").get("username")
                            val password = jsonObject.getJSONObject("proxy").get("password")
                            val jsonArray = jsonObject.getJSONArray("menu")
                            val color = jsonObject.getJSONObject("color").get("progress_bar")
                            val refreshToast = jsonObject.getJSONObject("toast").get("refresh_button")
                            val backToast = jsonObject.getJSONObject("toast").get("back_button")

                            val subMenu = jsonArray.getJSONObject(3).get("sub_menu")
                            val itemName = jsonArray.getJSONObject(3).getJSONArray("menu").getJSONObject(5).get("name")

                            val params = ParametersBuilder()
                            params.param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString())
                            params.param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params.bundle)

                            // Casting context assumes the host activity is MainActivity; any other
                            // host throws ClassCastException.
                            val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                            // Each tap reloads the page, shows the configured toast and spins the
                            // shared toolbar button.
                            refreshButton.setOnClickListener {
                                webView.reload()
                                Toast(requireActivity()).showCustomToast(refreshToast.toString(), requireActivity())

                                // Clearing first restarts the spin from zero when the button is
                                // tapped again mid-rotation.
                                refreshButton.clearAnimation()

                                // The pivot is the button's centre; a 48 by 48 pixel button
                                // rotates about (24, 24).
                                val rotateAnimation = RotateAnimation(0f, 360f,
                                    (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                                rotateAnimation.fillAfter = true
                                // Two repeats give three full turns, three seconds at 1000 ms
                                // each; fillAfter keeps the final frame.
                                rotateAnimation.repeatCount = 2
                                rotateAnimation.duration = 1000

                                refreshButton.startAnimation(rotateAnimation)
                            }

                            // Color.parseColor throws IllegalArgumentException if "progress_bar"
                            // is not a colour string it accepts, such as "#RRGGBB".
                            progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(color.toString()), BlendModeCompat.SRC_IN)

                            // Focus is needed for the key listener below to receive the back key.
                            webView.requestFocus()
                            webView.setOnKeyListener { _, i, keyEvent ->
                                if (i == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                                    if (webView.canGoBack()) {
                                        webView.goBack()
                                        return@setOnKeyListener true
                                    }

                                    else {
                                        // A second back press within 500 ms relaunches: with a
                                        // first press at 1000 ms, a press at 1400 passes (1500 >
                                        // 1400), one at 1600 fails and just restarts the timer.
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            val homeScreen = Intent(activity, MainActivity::class.java)
                                            // CLEAR_TOP with the LOGOUT extra starts MainActivity
                                            // afresh, and the current activity is finished right
                                            // after.
                                            homeScreen.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            homeScreen.putExtra("LOGOUT", true)
                                            startActivity(homeScreen)
                                            requireActivity().finish()
                                            return@setOnKeyListener false
                                        }
                                        Toast(requireActivity()).showCustomToast(backToast.toString(), requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                        return@setOnKeyListener true
                                    }
                                }
                                // Any other back event, such as ACTION_DOWN, is consumed; every
                                // other key returns false and keeps its default handling.
                                i == KeyEvent.KEYCODE_BACK
                            }

                            // Only a JSON boolean true enables the proxy; a string such as "true"
                            // fails the equality and clears the override instead.
                            if (jsonArray.getJSONObject(3).getJSONArray("menu").getJSONObject(5).get("proxy") == true) {
                                // The rule is formed as "ip:port", followed by a direct rule.
                                val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                    .addProxyRule("$ip:$port")
                                    .addDirect()
                                    .build()
                                // ProxyController acts on all WebViews in the app, not just this
                                // one, so the else branch clears any override left from earlier.
                                ProxyController.getInstance().setProxyOverride(proxyConfig, { _ -> }, { })
                            } else {
                                ProxyController.getInstance().clearProxyOverride({ _ -> }, { })
                            }

                            webView.webViewClient = object : WebViewClient() {
                                // Credentials go only to a host equal to the proxy ip; other hosts
                                // get WebViewClient's default handling.
                                override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                                    if (host == ip.toString()) {
                                        handler.proceed(username.toString(), password.toString())
                                    } else {
                                        super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                    }
                                }

                                // Returning true stops the WebView loading the URL; false lets it
                                // load the URL itself.
                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                    // request is non-null here by the double bang; a null request
                                    // would throw.
                                    val url = request!!.url.toString()
                                    return when {
                                        // The scheme checks test the URL's start, but "facebook"
                                        // matches anywhere in it.
                                        url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") ||
                                                url.startsWith("mailto:") || url.startsWith("tel:") ||  url.startsWith("tg:") -> {
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                            try {
                                                startActivity(intent)
                                                true
                                            } catch (e: ActivityNotFoundException) {
                                                // With no app to handle the intent, the WebView is
                                                // left to try the URL itself.
                                                false
                                            }
                                        }
                                        else -> {
                                            false
                                        }
                                    }
                                }
                            }

                            // The toolbar is looked up once so the chrome client can hide and show
                            // it.
                            val toolbar: View = (context as MainActivity).findViewById(R.id.toolbar)

                            webView.webChromeClient = object : WebChromeClient() {
                                override fun onShowCustomView(
                                    view: View?,
                                    callback: CustomViewCallback?
                                ) {
                                    super.onShowCustomView(view, callback)
                                    // Full-screen content from the page is placed in customView
                                    // while the toolbar is hidden; onHideCustomView undoes both in
                                    // reverse.
                                    customView.visibility = View.VISIBLE
                                    toolbar.visibility = View.GONE
                                    customView.addView(view)
                                }

                                override fun onHideCustomView() {
                                    super.onHideCustomView()
                                    customView.removeAllViews()
                                    customView.visibility = View.GONE
                                    toolbar.visibility = View.VISIBLE
                                }
                            }
                            // getData runs only after a successful config, so the page never loads
                            // if this first request fails.
                            getData()
                        }
                    }
                }
        }
    }
 
    /**
     * Repeats the config request only to read the page URL from the same menu path.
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
                           val json = result.get().obj()
                           val url = json.getJSONObject("data").getJSONArray("menu").getJSONObject(3).getJSONArray("menu").getJSONObject(5).get("url")
                           bindingMpoplay.apply {
                               // Clearing history before loading means earlier entries are
                               // dropped, so canGoBack on the configured page depends only on
                               // navigation after this load.
                               webView.clearHistory()
                               webView.loadUrl(url.toString())
                           }
                       }
                   }
               }
       }

    /**
     * Time of the last back press that showed the toast, in milliseconds; zero means none yet.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 500 // milliseconds
}
