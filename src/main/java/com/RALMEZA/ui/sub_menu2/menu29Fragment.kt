/*
 * Shows one remote page in a WebView whose proxy, colours, toast texts and address all come from
 * authenticated JSON requests to API.url. onViewCreated sets up the WebView and sends a settings
 * request. Only when that request succeeds does it wire the refresh button, progress bar tint,
 * back-key handling, proxy override and the WebView and chrome clients, and then it calls getData.
 * getData repeats the same request and loads the page address from it. Every callback works on the
 * shared bindingMpoplay, and mBackPressed carries the time of the last unhandled back press from
 * one key event to the next.
 */
package com.RALMEZA.ui.sub_menu2

import android.annotation.SuppressLint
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
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu29Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu29Fragment : Fragment() {

    /**
     * Set in onCreateView; the network callbacks use it later, so reading it before inflation
     * throws UninitializedPropertyAccessException.
     */
    lateinit var bindingMpoplay: FragmentMenu29Binding
    /**
     * Starts at 0, so the first back press with no WebView history always shows the toast instead
     * of leaving.
     */
    private var mBackPressed: Long = 0
    /**
     * Milliseconds. With a press at 10000 and another at 10400, 10000 + 500 > 10400, so the second
     * press leaves; a press at 10600 only shows the toast again.
     */
    private val TIME_INTERVAL = 500

    /**
     * Assigned before the request is sent, so the success callback can log with it.
     */
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        bindingMpoplay = FragmentMenu29Binding.inflate(inflater, container, false)
        // The page URL is fetched by its own request, which the settings request in
        // onViewCreated starts once its setup is done.
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        analytics = Firebase.analytics

        // JavaScript and DOM storage are on for the remote page. File access is off and content
        // access is on.
        bindingMpoplay.webView.settings.javaScriptEnabled = true
        bindingMpoplay.webView.settings.setSupportZoom(false)
        bindingMpoplay.webView.settings.domStorageEnabled = true
        bindingMpoplay.webView.setBackgroundColor(Color.TRANSPARENT)
        bindingMpoplay.webView.settings.allowFileAccess = false
        bindingMpoplay.webView.settings.allowContentAccess = true
        // Wide viewport together with overview mode zooms the page out to fit the screen width.
        bindingMpoplay.webView.settings.loadWithOverviewMode = true
        bindingMpoplay.webView.settings.useWideViewPort = true

        bindingMpoplay.webView.settings.loadsImagesAutomatically = true

        // The bearer token and the branch and currency headers come from API.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                // The isAdded check above drops a response that arrives after the fragment is
                // detached, because requireActivity and the binding would not be usable then.
                when(result){
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        val data = result.get()

                        // Each lookup parses data.obj() again. A missing key makes org.json throw
                        // JSONException, which nothing in this callback catches.
                        val proxyIP   = data.obj().getJSONObject("data").getJSONObject("proxy").get("ip")
                        val proxyPort = data.obj().getJSONObject("data").getJSONObject("proxy").get("port")

                        // The proxy credentials are read here but used only in
                        // onReceivedHttpAuthRequest.
                        val proxyUser = data.obj().getJSONObject("data").getJSONObject("proxy").get("username")
                        val proxyPass = data.obj().getJSONObject("data").getJSONObject("proxy").get("password")

                        val menu    = data.obj().getJSONObject("data").getJSONArray("menu")

                        // Color.parseColor needs a form such as "#FF0000"; any other text throws
                        // IllegalArgumentException.
                        val progressBar = data.obj().getJSONObject("data").getJSONObject("color").get("progress_bar")

                        val refreshButton = data.obj().getJSONObject("data").getJSONObject("toast").get("refresh_button")
                        val backButton = data.obj().getJSONObject("data").getJSONObject("toast").get("back_button")

                        // menu[3].menu[8] is the entry this fragment uses. The same path supplies
                        // the proxy flag below and the url in getData.
                        val hubMenu = menu.getJSONObject(3).get("sub_menu")
                        val hubMenu_qwerty = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(8).get("name")

                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$hubMenu")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$hubMenu_qwerty")
                        }

                        // The cast assumes the host activity is MainActivity; any other host
                        // throws ClassCastException.
                        val refreshBtn : View = (context as MainActivity).findViewById(R.id.refreshButton)

                        // A new listener replaces the old one each time the settings response
                        // arrives.
                        refreshBtn.setOnClickListener {
                            bindingMpoplay.webView.reload()
                            Toast(requireActivity()).showCustomToast(
                                "$refreshButton",
                                requireActivity()
                            )

                            //NOTE : Refresh Animation
                            refreshBtn.clearAnimation()
                            // The pivot is the button centre in its own pixels. repeatCount 2
                            // gives three turns of 1000 ms each, 3 s in all, and fillAfter keeps
                            // the final 360° angle, which looks the same as the start.
                            val rotate = RotateAnimation(
                                0F, 360F,
                                (refreshBtn.width / 2).toFloat(),
                                (refreshBtn.height / 2).toFloat()
                            )
                            rotate.fillAfter = true
                            rotate.repeatCount = 2
                            rotate.duration = 1000
                            refreshBtn.startAnimation(rotate)
                        }

                        //NOTE : Progress Bar Color
                        bindingMpoplay.progressBar.indeterminateDrawable
                            .setColorFilter(
                                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    Color.parseColor("$progressBar"), BlendModeCompat.SRC_IN))

                        //NOTE : Back Button's
                        bindingMpoplay.webView.requestFocus()
                        // Acts only on ACTION_UP of back, so one press is counted once rather than
                        // twice for down and up.
                        bindingMpoplay.webView.setOnKeyListener(OnKeyListener { _, keyCode, event ->
                            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_UP)) {
                                // Page history comes first; the double-press rule applies only
                                // when the WebView cannot go back.
                                if (bindingMpoplay.webView.canGoBack()) {
                                    bindingMpoplay.webView.goBack()
                                    return@OnKeyListener true
                                } else {
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // Restarts MainActivity with CLEAR_TOP and a LOGOUT extra,
                                        // then finishes the current activity.
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    } else {
                                        Toast(requireActivity()).showCustomToast(
                                            "$backButton",
                                            requireActivity()
                                        )
                                    }
                                    // Reached only after the toast path, because the leaving path
                                    // returns before it, so the window always counts from the
                                    // latest press that showed the toast.
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // The other back events are consumed, including its ACTION_DOWN, so
                            // back never reaches the activity through this view; other keys do.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })
                        // Compared with == true, so only a JSON boolean true turns the proxy on; a
                        // string "true" is not equal to Boolean true and clears the override
                        // instead.
                        if (data.obj().getJSONObject("data").getJSONArray("menu").getJSONObject(3).getJSONArray("menu").getJSONObject(8).get("proxy") == true) {
                            // Sends traffic through "ip:port", and addDirect lets hosts the proxy
                            // rule does not cover connect directly.
                            ProxyController.getInstance().setProxyOverride(
                                ProxyConfig.Builder().addProxyRule(proxyIP.toString() + ":" + proxyPort).addDirect().build(),
                                { }, { })
                        } else {
                            ProxyController.getInstance().clearProxyOverride({ }, { })
                        }

                        bindingMpoplay.webView.webViewClient = object : WebViewClient() {
                            // Credentials are given only when the asking host matches the proxy
                            // IP, ignoring case; other hosts get the default handling.
                            override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler, host: String?, realm: String?) {
                                if (host != null && host.equals(proxyIP.toString(), ignoreCase = true)) {
                                    handler.proceed(proxyUser.toString(), proxyPass.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                // request!! throws NullPointerException if the WebView passes
                                // null.
                                val url = request!!.url.toString()
                                // "facebook" matches anywhere in the URL, including the path or
                                // query. The scheme checks match only the prefix.
                                // Returning true stops the WebView from loading a URL that was
                                // handed to an external app.
                                return if (url.startsWith("whatsapp:")
                                    || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")
                                ) {
                                    // ACTION_VIEW lets the system pick an app for the scheme, for
                                    // example a dialer for tel: links.
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try {
                                        startActivity(intent)
                                        true
                                    } catch (e: ActivityNotFoundException) {
                                        // With no app to open the link, false lets the WebView try
                                        // to load the URL itself.
                                        false
                                    }
                                } else false
                            }
                        }

                        // The toolbar is looked up once, and both chrome callbacks capture it.
                        val toolbar: View = (context as MainActivity).findViewById(R.id.toolbar)


                        // Handles full-screen content such as video by placing the given view in
                        // customView and hiding the toolbar, and undoes both steps on hide.
                        bindingMpoplay.webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                // The container is made visible before the view is added;
                                // onHideCustomView removes all children, so only one custom view
                                // is kept at a time.
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last so the page loads with the clients and the proxy setting
                        // already in place.
                        getData()
                    }
                }
            }
    }

    /**
     * Sends the same authenticated request as onViewCreated. Unlike that callback, it does not
     * check isAdded before using the binding.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when(result){
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        val data = result.get()
                        // The address is menu[3].menu[8].url, the same entry whose proxy flag
                        // decided the override.
                        val url  = data.obj().getJSONObject("data").getJSONArray("menu").getJSONObject(3).getJSONArray("menu").getJSONObject(8).get("url")
                        // Clearing history first stops the back key from returning to pages from
                        // before this load.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                }
            }

    }
}
