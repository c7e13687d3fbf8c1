/*
 * Shows a web page in a WebView, with its address, proxy switch, progress-bar colour and toast
 * texts all read from a JSON configuration. That configuration is fetched with a bearer token and
 * with branch and currency headers. onCreateView inflates the binding, and onViewCreated sets up
 * the WebView and sends the first request. On success that request logs an analytics event, wires
 * the activity's refresh button, tints the progress bar, installs back-key handling, sets or
 * clears the proxy and attaches both clients, and only then calls getData, which fetches again and
 * loads the URL. This screen's settings sit at entry 1 of "menu", item 4 of its inner "menu".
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
import com.RALMEZA.qwerty.databinding.FragmentMenu05Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import org.json.JSONArray
import org.json.JSONObject

class menu05Fragment : Fragment() {

    /**
     * Assigned in onCreateView, so onViewCreated, getData and every listener and client callback
     * that reads it rely on onCreateView having run first.
     */
    lateinit var bindingMpoplay: FragmentMenu05Binding

    /**
     * Time of the last back press that showed the toast. Starting at 0 means the first press can
     * never count as a double press, because 0 + 500 is far below the current clock.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 500 // # milliseconds, desired time passed between two back presses.

    private lateinit var analytics: FirebaseAnalytics

    @SuppressLint("SetJavaScriptEnabled", "WrongConstant")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu05Binding.inflate(inflater, container, false)

        return bindingMpoplay.root

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        analytics = Firebase.analytics

        val myWebView = bindingMpoplay.webView

        // JavaScript and DOM storage are switched on so the loaded page's scripts and its local
        // storage work.
        with(myWebView.getSettings()) {
            setJavaScriptEnabled(true)
            setSupportZoom(false)
            domStorageEnabled = true
        }

        // A transparent background lets the fragment's own background show until the page paints.
        myWebView.setBackgroundColor(Color.TRANSPARENT);


        with(myWebView.getSettings()) {

            allowFileAccess = true
            allowContentAccess = true

            //window size
            useWideViewPort = true
            loadWithOverviewMode = true
            loadsImagesAutomatically = true

        }


        // This fetches the same configuration as getData. This copy sets up listeners, colours and
        // the proxy, then getData loads the page URL.
        API.url.httpGet().authentication().bearer(API.token).header(mapOf("branchId" to API.branchId , "currencyId" to API.currencyId)).responseJson { request, response, result ->
            if (!isAdded) return@responseJson
            when (result) {
                is Result.Failure -> {

                    // Without the config the page stays empty.

                }

                is Result.Success -> {

                    // getJSONObject, getJSONArray and get throw JSONException for a missing key or
                    // index, and nothing here catches it, so the config must hold every key read
                    // below.
                    val jsonObj = result.get().obj()
                    val data : JSONObject = jsonObj.getJSONObject("data")
                    val ip = data.getJSONObject("proxy").get("ip")
                    val port = data.getJSONObject("proxy").get("port")
                    val username= data.getJSONObject("proxy").get("username")
                    val password = data.getJSONObject("proxy").get("password")
                    val menu : JSONArray = data.getJSONArray("menu")
                    // This value later goes to Color.parseColor, which accepts forms like
                    // "#RRGGBB" and throws IllegalArgumentException for strings it cannot parse.
                    val color : Any = data.getJSONObject("color").get("progress_bar")
                    val refreshButton : Any = data.getJSONObject("toast").get("refresh_button")
                    val backButton : Any = data.getJSONObject("toast").get("back_button")

                    // The indexes are fixed: menu entry 1 and its inner item 4. A shorter array
                    // throws JSONException.
                    val sub_menu = menu.getJSONObject(1).get("sub_menu")
                    val item_name = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(4).get("name")
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, sub_menu.toString())
                        param(FirebaseAnalytics.Param.ITEM_NAME, item_name.toString())
                    }

                    // The refresh button lives in the activity's layout rather than this
                    // fragment's, so each setup of this fragment replaces its click listener.
                    val refreshButt = (this.context as MainActivity).findViewById<View>(R.id.refreshButton)
                    refreshButt.setOnClickListener {

                        myWebView.reload()

                        val toast = Toast(requireActivity())
                        showCustomToast(toast, refreshButton.toString() , requireActivity())

                        // Clearing any running animation first makes a repeated tap restart the
                        // spin from 0 degrees.
                        refreshButt.clearAnimation()
                        RotateAnimation(
                            0f,
                            360f,
                            (refreshButt.width / 2).toFloat(),
                            (refreshButt.height / 2).toFloat()
                        )
                            .apply {
                                fillAfter = true
                                // repeatCount 2 gives three turns in all, 3000 ms at 1000 ms each,
                                // and fillAfter holds the final frame.
                                repeatCount = 2
                                duration = 1000
                        }.also { rotate ->
                                refreshButt.startAnimation(rotate)
                            }
                    }


                    // SRC_IN keeps the spinner's shape and replaces its colour with the configured
                    // one.
                    bindingMpoplay.progressBar.getIndeterminateDrawable().setColorFilter(
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(
                                color.toString()
                            ), BlendModeCompat.SRC_IN
                        )
                    )

                    bindingMpoplay.apply {

                        // The WebView needs focus for key events, the back key among them, to
                        // reach the key listener below.
                        webView.requestFocus()
                        // Only ACTION_UP of the back key is acted on. The trailing check consumes
                        // the back key's other events, such as its ACTION_DOWN, and passes on
                        // every other key.
                        webView.setOnKeyListener { v, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {



                                // Page history is used first, so back leaves this screen only once
                                // the WebView has nowhere to go back to.
                                if (myWebView.canGoBack()) {
                                    myWebView.goBack()
                                    return@setOnKeyListener true
                                } else {
                                    // Example: a press at 10,000 ms shows the toast and stores
                                    // 10,000. A second press at 10,400 passes, since 10,500 >
                                    // 10,400, and restarts MainActivity. A press at 10,600 fails,
                                    // shows the toast again and stores 10,600.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {

                                        val intent = Intent(
                                            activity,
                                            MainActivity::class.java
                                        )
                                        // CLEAR_TOP with the LOGOUT extra starts MainActivity
                                        // again, and this activity is then finished. The listener
                                        // returns false, so the event is left unconsumed.
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()

                                        return@setOnKeyListener false

                                    } else {

                                        val toast = Toast(requireActivity())
                                        showCustomToast(toast, backButton.toString() , requireActivity())

                                        //second click when -> backPressed
                                        mBackPressed = System.currentTimeMillis()
                                        return@setOnKeyListener true

                                    }

                                }

                            }
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                    }

                    // Only a JSON boolean true sets the proxy. A string such as "true" fails the
                    // == check and takes the else branch, which clears any override.
                    if (menu.getJSONObject(1).getJSONArray("menu").getJSONObject(4).get("proxy") == true) {

                        // The rule sends traffic through ip:port, and addDirect adds a direct
                        // connection as the fallback. ProxyController overrides apply to every
                        // WebView in the app process.
                        val proxyConfig = ProxyConfig.Builder()
                            .addProxyRule("$ip:$port")
                            .addDirect()
                            .build()

                        ProxyController.getInstance().setProxyOverride(proxyConfig, {
                            // do nothing
                        }, {

                            // do nothing
                        })
                    } else {
                        ProxyController.getInstance().clearProxyOverride({
                            // do nothing
                        }, {

                            // do nothing
                        })
                    }

                    myWebView.webViewClient = object : WebViewClient() {

                        //正しくBasic認証を使う
                        override fun onReceivedHttpAuthRequest(
                            view: WebView,
                            handler: HttpAuthHandler,
                            host: String,
                            realm: String
                        ) {
                            // Credentials from the config are given only when the challenging host
                            // equals the proxy ip, ignoring case. Every other host gets the
                            // default WebViewClient handling, which cancels the request.
                            if (host.equals(ip.toString(), ignoreCase = true)) {
                                handler.proceed(
                                    username.toString(),
                                    password.toString()
                                )
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            // The !! throws NullPointerException if the request is null.
                            val url = request!!.url.toString()
                            // These links go to an external app through ACTION_VIEW instead of
                            // loading in the WebView. The facebook test matches anywhere in the
                            // URL. Returning false keeps every other URL, and one no app takes,
                            // inside it.
                            if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith(
                                    "line:"
                                ) || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith(
                                    "tg:"
                                )
                            ) {
                                val i = Intent(Intent.ACTION_VIEW)
                                i.data = Uri.parse(url)
                                try {
                                    startActivity(i)
                                    return true
                                } catch (e: ActivityNotFoundException) {
                                }
                            }
                            return false
                        }
                    }

                    // The activity's toolbar is hidden while a full-screen custom view, such as
                    // page video, is shown, and restored when it hides.
                    val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                    myWebView.webChromeClient = object : WebChromeClient() {

                        override fun onShowCustomView(
                            view: View?,
                            callback: CustomViewCallback?
                        ) {
                            super.onShowCustomView(view, callback)
                            // The custom-view container is made visible and given the view that
                            // the page asks to show.
                            bindingMpoplay.customView.visibility = View.VISIBLE
                            toolbar.visibility = View.GONE
                            bindingMpoplay.customView.addView(view)
                        }

                        override fun onHideCustomView() {
                            super.onHideCustomView()
                            // This undoes onShowCustomView: the view is removed, the container
                            // hidden and the toolbar shown again.
                            bindingMpoplay.customView.removeAllViews()
                            bindingMpoplay.customView.visibility = View.GONE
                            toolbar.visibility = View.VISIBLE
                        }
                    }
                    // getData is called last so the page loads with the clients and the proxy
                    // setting already in place.
                    getData()
                }
            }
        }

    }

    /**
     * Makes the same request again and reads the page URL from the same menu position, so it
     * shares the missing-key and index rules noted above.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token).header(mapOf("branchId" to API.branchId , "currencyId" to API.currencyId)).responseJson { request, response, result ->
            when (result) {

                is Result.Success -> {

                    val jsonObj = result.get().obj()
                    val data : JSONObject = jsonObj.getJSONObject("data")
                    val url = data.getJSONArray("menu").getJSONObject(1).getJSONArray("menu").getJSONObject(4).get("url")

                    // Clearing the history first stops canGoBack in the back-key listener from
                    // reaching pages left over from an earlier load.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl(url.toString())

                }

                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }
        }
    }



}
