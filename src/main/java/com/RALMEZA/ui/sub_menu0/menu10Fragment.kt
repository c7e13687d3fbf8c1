/*
 * Shows one web page from a remote JSON config inside a WebView, using Fuel requests that carry
 * API's URL, bearer token and branch and currency headers. onViewCreated first sets up the WebView
 * and then fetches the config. On success it reads the tenth entry of the second menu group, logs
 * an analytics event, wires the activity's refresh button, tints the progress bar and sets the
 * back-key handling. It then applies or clears a WebView proxy and installs both clients, and only
 * after that calls getData, which fetches the config again and loads that entry's url.
 * mBackPressed carries state from one back press to the next.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu10Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu10Fragment : Fragment() {

    /**
     * Assigned in onCreateView and read by every callback below, so none of them may run before
     * it.
     */
    lateinit var bindingMpoplay : FragmentMenu10Binding
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Time of the last back press that found no web history. It is zero until then, so the first
     * such press always shows the toast instead of leaving.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the double back press: presses 400 ms apart leave the screen,
     * while presses 600 ms apart show the toast again.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to container
        // itself.
        bindingMpoplay = FragmentMenu10Binding.inflate(inflater,container,false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Set before the request starts, so logEvent in the success branch finds it ready.
        analytics = Firebase.analytics
        val view = bindingMpoplay.webView
        // These settings are applied in onViewCreated, before getData starts its request.
        view.settings.javaScriptEnabled = true
        view.settings.setSupportZoom(false)
        view.settings.domStorageEnabled = true
        view.setBackgroundColor(Color.TRANSPARENT)
        view.settings.allowFileAccess = true
        view.settings.allowContentAccess = true
        view.settings.useWideViewPort = true
        view.settings.loadWithOverviewMode = true
        view.settings.loadsImagesAutomatically = true

        // This request repeats the one in getData against the same endpoint, to read proxy,
        // colours, toasts and menu data. The load itself happens in getData, once these are set.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                Pair("branchId",API.branchId),
                Pair("currencyId",API.currencyId))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result){
                    is Result.Success ->{

                        // getJSONObject, getJSONArray and get throw JSONException when a key or
                        // index is missing, so the config must contain data.proxy, data.menu,
                        // data.color and data.toast.
                        val jsonObj = result.get().obj()
                        val data = jsonObj.getJSONObject("data")
                        val proxy = data.getJSONObject("proxy")
                        // get returns Any, and these values are later turned into text by string
                        // templates, so a JSON null would become the text null.
                        val ip = proxy.get("ip")
                        val port = proxy.get("port")
                        val username = proxy.get("username")
                        val password = proxy.get("password")
                        val menuArray = data.getJSONArray("menu")
                        val color = data.getJSONObject("color")
                        val progressBarColor = color.get("progress_bar")
                        val toast = data.getJSONObject("toast")
                        val refreshToast = toast.get("refresh_button")
                        val backToast = toast.get("back_button")
                        // The second menu group gives the content type, and its tenth entry gives
                        // the item name. The same entry later supplies the proxy flag and, in
                        // getData, the url.
                        val contentType = menuArray.getJSONObject(1).get("sub_menu")
                        val itemName = menuArray.getJSONObject(1).getJSONArray("menu").getJSONObject(9).get("name")

                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$contentType")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")
                        }

                        // The cast requires the fragment to be hosted by MainActivity, because the
                        // refresh button lives in the activity layout and not in this binding.
                        val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            view.reload()
                            val toast = Toast(requireActivity())
                            val message = "$refreshToast"
                            toast.showCustomToast(message,requireActivity())
                            refreshButton.clearAnimation()
                            // The pivot is the button centre in pixels, so a 48-pixel button turns
                            // about (24, 24). With repeatCount 2 it makes three one-second turns,
                            // fillAfter keeps the end state, and clearAnimation lets a new tap
                            // restart the animation.
                            val rotate = RotateAnimation(0f,360f,(refreshButton.width / 2).toFloat(),(refreshButton.height / 2).toFloat())
                            rotate.fillAfter = true
                            rotate.repeatCount = 2
                            rotate.duration = 1000
                            refreshButton.startAnimation(rotate)
                        }

                        // Color.parseColor throws IllegalArgumentException for text it cannot
                        // read, so progress_bar must hold a form such as #RRGGBB or a colour name.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat
                                .createBlendModeColorFilterCompat(Color.parseColor("$progressBarColor"),BlendModeCompat.SRC_IN)

                        // The WebView takes focus so that its key listener receives the back key.
                        view.requestFocus()
                        // Back navigates the web history; a second press within TIME_INTERVAL returns to MainActivity
                        view.setOnKeyListener{ _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (view.canGoBack()) {
                                    view.goBack()
                                    return@setOnKeyListener true
                                }else {
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // CLEAR_TOP with the LOGOUT extra brings MainActivity to
                                        // the front, and the hosting activity is then finished.
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT",true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        val toast = Toast(requireActivity())
                                        val message = "$backToast"
                                        toast.showCustomToast(message,requireActivity())
                                    }
                                    // Recorded only after the toast, because the leaving branch
                                    // has already returned.
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Back keys that reach here are reported as consumed, including presses
                            // that only showed the toast; every other key goes on to the page.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // The flag is compared with Boolean true, so only a JSON boolean turns the
                        // proxy on; a string "true" clears the override instead. The rule sends
                        // traffic to ip:port, and addDirect adds a direct connection after the
                        // proxy.
                        if (menuArray.getJSONObject(1).getJSONArray("menu").getJSONObject(9).get("proxy") == true) {
                            val proxyConfig = ProxyConfig
                                .Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()
                            // The override applies to every WebView in the app process. Both
                            // callback arguments are empty lambdas, so nothing runs when the
                            // change completes.
                            ProxyController.getInstance().setProxyOverride(proxyConfig,{ }, { })
                        } else {
                            ProxyController.getInstance().clearProxyOverride({ }, { })
                        }

                        view.webViewClient = object : WebViewClient() {

                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials are given only when the challenging host equals the
                                // configured ip, ignoring case. Other hosts get the default
                                // handling, which cancels the request.
                                if (host.equals("$ip", ignoreCase = true)) {
                                    handler.proceed("$username", "$password")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            // Messenger, mail and phone links are handed to external apps
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request!!.url.toString()
                                // "facebook" is matched anywhere in the URL, not only in the
                                // scheme. Any address containing it leaves the WebView for an
                                // external app.
                                return if(url.startsWith("whatsapp:")
                                    || "facebook" in url
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")){
                                    try {
                                        startActivity(
                                            Intent(Intent.ACTION_VIEW).setData(
                                                Uri.parse(url)
                                            )
                                        )
                                    } catch (e: ActivityNotFoundException) {
                                        // No external app takes it, so the WebView loads it.
                                        return false
                                    }
                                    // Returning true tells the WebView the app has handled the
                                    // URL, so the WebView does not load it. Every other URL
                                    // returns false and loads in place.
                                    return true
                                }else{
                                    false
                                }
                            }
                        }

                        // The activity toolbar is looked up once here and captured by the chrome
                        // client below.
                        val layout: View = (context as MainActivity).findViewById(R.id.toolbar)

                        view.webChromeClient = object : WebChromeClient(){

                            // Fullscreen content from the page, such as video, is shown in
                            // customView while the toolbar is hidden; onHideCustomView reverses
                            // both steps.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                layout.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Dropping the old view leaves customView empty, so the next
                                // onShowCustomView can add a fresh one.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                layout.visibility = View.VISIBLE
                            }
                        }
                        // Called last, after the proxy and both clients are set, so the first page
                        // load already goes through them.
                        getData()
                    }
                    is Result.Failure ->{
                        // Without the config the page stays empty.
                    }
                }
            }
    }

    /**
     * Called only from the success branch of the first request. It repeats the same request and
     * reads the url from the same menu entry.
     */
    private fun getData() {

        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                Pair("branchId",API.branchId),
                Pair("currencyId",API.currencyId))
            .responseJson { _, _, result ->
                if (result is Result.Success) {
                    val jsonObj = result.get().obj()
                    val data = jsonObj.getJSONObject("data")
                    val menuArray = data.getJSONArray("menu")
                    val url = menuArray.getJSONObject(1).getJSONArray("menu").getJSONObject(9).get("url")

                    // History is cleared before loading, so back navigation starts at this page.
                    // The first back press then reaches the toast branch.
                    bindingMpoplay.webView.clearHistory()
                    // The url is turned into text by a template, so a JSON null would load the
                    // text null.
                    bindingMpoplay.webView.loadUrl("$url")

                } else if (result is Result.Failure){
                    // Without the config the page stays empty.
                }
            }
    }
}
