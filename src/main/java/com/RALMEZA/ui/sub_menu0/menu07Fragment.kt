/*
 * Shows a web page in a WebView whose settings come from a JSON configuration fetched from API.url
 * with a bearer token and branch and currency headers. onCreateView inflates the binding, and
 * onViewCreated then configures the WebView and sends the request. On success it logs an analytics
 * event, tints the progress bar, wires the refresh button and the back key, sets or clears a proxy
 * override, and installs clients for proxy login, links to other apps and full-screen views. Only
 * after that does it call getData, which requests the configuration again and loads the URL of
 * entry 6 in menu group 1. If either request fails, nothing is loaded.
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
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu07Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import android.widget.Toast

class menu07Fragment : Fragment() {
    /**
     * Set in onCreateView and read by every later callback, including those run from network
     * responses. Because it is lateinit, any use before onCreateView throws.
     */
    lateinit var bindingMpoplay: FragmentMenu07Binding
    /**
     * Time in milliseconds of the last back press that only showed the toast. Zero means none yet,
     * so the first press at the root page always shows the toast.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 500 // # milliseconds, desired time passed between two back presses.
    /**
     * Assigned at the start of onViewCreated, before the request whose success handler logs the
     * event.
     */
    private lateinit var analytics: FirebaseAnalytics
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        val binding = FragmentMenu07Binding.inflate(inflater, container, false)
        bindingMpoplay = binding


        return bindingMpoplay.root
    }



    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView
        with(webView) {
            settings.javaScriptEnabled = true
            settings.setSupportZoom(false)
            settings.domStorageEnabled = true
            // A transparent background lets the fragment layout show through until the page
            // paints.
            setBackgroundColor(Color.TRANSPARENT)
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            // With a wide viewport and overview mode, the page lays out at its declared width and
            // is zoomed out to fit the screen, while zoom support stays off.
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.loadsImagesAutomatically = true
        }
        // The callback can run after the fragment has left its activity, so the isAdded check
        // drops the result before anything touches the context or requireActivity.
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                "branchId" to API.branchId,
                "currencyId" to API.currencyId,
            )
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson

                // On failure no handlers or proxy are set up and getData is never called.
                when (result) {
                    is Result.Failure -> {
                        // error
                        // Without the config the page stays empty.

                    }
                    is Result.Success -> {
                        // getJSONObject and getJSONArray throw JSONException when a key is missing
                        // or has another type, and nothing here catches it. Values read with get
                        // stay Any and are turned into strings where they are used.
                        val data = result.get().obj().getJSONObject("data")
                        val ipGetJSONObjectProxy = data.getJSONObject("proxy").get("ip")
                        val portGetJSONObjectProxy = data.getJSONObject("proxy").get("port")
                        val usernameGetJSONObjectProxy = data.getJSONObject("proxy").get("username")
                        val passwordGetJSONObjectProxy = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBar =  data.getJSONObject("color").get("progress_bar")
                        val refreshButton =  data.getJSONObject("toast").get("refresh_button")
                        val backButton =  data.getJSONObject("toast").get("back_button")

                        // Index 1 of menu and index 6 of its nested menu pick the entry this
                        // screen shows. The same indices select the proxy flag here and the URL in
                        // getData.
                        val sub_menuFIREBASE =  menu.getJSONObject(1).get("sub_menu")
                        val nameFIREBASE =  menu.getJSONObject(1).getJSONArray("menu")
                            .getJSONObject(6).get("name")

                        val params = ParametersBuilder()
                        params.param(FirebaseAnalytics.Param.CONTENT_TYPE, sub_menuFIREBASE.toString())
                        params.param(FirebaseAnalytics.Param.ITEM_NAME, nameFIREBASE.toString())
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params.bundle)

                        // The cast assumes MainActivity hosts the fragment. Each successful
                        // response replaces the button's previous listener.
                        val refreshButtonClick : View = (context as MainActivity).findViewById(R.id.refreshButton)
                        refreshButtonClick.setOnClickListener {
                            webView.reload()
                            showCustomToast(Toast(requireActivity()), refreshButton.toString(), requireActivity())

                            // Clearing first stops a spin still running from an earlier tap. The
                            // pivot at half the width and height spins the view around its centre.
                            // repeatCount 2 gives three one-second turns, and fillAfter keeps the
                            // final angle.
                            it.clearAnimation()
                            val rotateAnimation = RotateAnimation(
                                0.0f, 360.0f,
                                (it.width / 2).toFloat(), (it.height / 2).toFloat()
                            )
                            rotateAnimation.apply {
                                fillAfter = true
                                repeatCount = 2
                                duration = 1000L
                            }
                            it.startAnimation(rotateAnimation)
                        }

                        // parseColor throws IllegalArgumentException for text it cannot read.
                        // SRC_IN keeps the spinner's shape and replaces its colour.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(progressBar.toString()),
                                BlendModeCompat.SRC_IN
                            )

                        // The key listener only receives back presses while the WebView has focus.
                        webView.requestFocus()
                        // Only the ACTION_UP of back reaches the branches. The back ACTION_DOWN
                        // falls to the last line and is consumed, so the activity never sees it.
                        // Other keys return false.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Back first walks the WebView history. The double-press exit is
                                // reached only when there is no history left.
                                return@setOnKeyListener if (webView.canGoBack()) {
                                    webView.goBack()
                                    true
                                } else {
                                    // A second press within TIME_INTERVAL restarts MainActivity
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP brings an existing MainActivity in the task to
                                        // the front and removes the activities above it.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        showCustomToast(Toast(requireActivity()), backButton.toString(), requireActivity())

                                        mBackPressed = System.currentTimeMillis()
                                        return@setOnKeyListener true
                                    }
                                }
                            }

                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                        // proxy
                        val proxy = "$ipGetJSONObjectProxy:$portGetJSONObjectProxy"
                        // Only a JSON boolean true turns the proxy on. A string such as "true"
                        // clears the override instead.
                        if(menu.getJSONObject(1).getJSONArray("menu").getJSONObject(6).get("proxy") == true){
                            // The rule is the "ip:port" text built above, and addDirect lets
                            // requests fall back to a direct connection.
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                .addProxyRule(proxy)
                                .addDirect()
                                .build()
                            // ProxyController overrides apply to every WebView in the app process,
                            // not only this one. They stay until cleared, which the else branch
                            // does.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}) {}
                        }
                        else{
                            ProxyController.getInstance().clearProxyOverride({}) {}
                        }

                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials are sent only when the challenging host equals the
                                // proxy ip text, ignoring case. Any other host gets the default
                                // handling.
                                if (host.equals(ipGetJSONObjectProxy.toString(), ignoreCase = true)) {
                                    handler.proceed(
                                        usernameGetJSONObjectProxy.toString(),
                                        passwordGetJSONObjectProxy.toString()
                                    )
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView, request: WebResourceRequest
                            ): Boolean {
                                // Returning true means the app has handled the URL, while false
                                // lets the WebView load it. Messaging, mail and phone schemes,
                                // plus any URL containing "facebook", are handed to another app.
                                // If no app can open one, false passes it back to the WebView.
                                val url = request.url.toString()
                                return if (url.startsWith("whatsapp:")
                                    || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try {
                                        startActivity(intent)
                                        true
                                    } catch (e: ActivityNotFoundException) {
                                        false
                                    }
                                } else {
                                    false
                                }
                            }

                        }
                        // Full Screen Support
                        // Find the anchor view
                        val anchor: View = (context as MainActivity).findViewById(R.id.toolbar)
                        // onShowCustomView runs when the page asks for full screen. The page's
                        // view is moved into customView and the toolbar is hidden, and
                        // onHideCustomView reverses this. removeAllViews leaves the container
                        // empty for the next full-screen request.
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View,
                                callback: CustomViewCallback
                            ) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.isVisible = true
                                anchor.isVisible = false
                                bindingMpoplay.customView.addView(view)

                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.isVisible = false
                                anchor.isVisible = true

                            }
                        }
                        // Called last so the first page load already uses the proxy, the key
                        // handling and the clients set above.
                        getData()
                    }

                }
            }
    }
    /**
     * Repeats the same configuration request and uses only the URL of the selected menu entry.
     * Unlike onViewCreated, this callback does not check isAdded.
     */
    private fun getData() {

        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                "branchId" to API.branchId,
                "currencyId" to API.currencyId,
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // error
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        val group = menu.getJSONObject(1)
                        val url = group.getJSONArray("menu").getJSONObject(6)
                             .get("url")


                        // Clearing the history leaves the WebView with no back history. A back
                        // press on the newly loaded page therefore goes to the double-press
                        // branch.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())



                    }

                }
            }
    }
}
