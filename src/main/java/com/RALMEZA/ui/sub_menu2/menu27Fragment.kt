/*
 * Shows a WebView whose proxy, colors, toast texts and start page all come from a remote JSON
 * config. onViewCreated fetches API.url with the bearer token and branch and currency headers. On
 * success it logs an analytics event and wires the activity's refresh button, back-key handling,
 * proxy override and both WebView clients, and only then calls getData. getData fetches the same
 * endpoint again and loads the url of a nested menu entry. The clients capture proxy values from
 * the first response, so the page loads only after they exist; on a failed request nothing is
 * configured or loaded.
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
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu27Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Fragment with one configured WebView; it casts its context to MainActivity to reach the toolbar
 * and refresh button, so it must be hosted there.
 */
class menu27Fragment : Fragment() {
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Window in milliseconds for a second back press to count as a double press; it is added to
     * mBackPressed in the key listener.
     */
    private val TIME_INTERVAL = 500
    /**
     * Time of the last back press that reached the double-press check, from
     * System.currentTimeMillis; starting at 0 means the first press can never exit.
     */
    private var mBackPressed: Long = 0

    /**
     * Set in onCreateView; onViewCreated and getData read it, so it must not be used before the
     * view is inflated.
     */
    lateinit var bindingMpoplay: FragmentMenu27Binding
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu27Binding.inflate(inflater, container, false)

        // load the page url

        return bindingMpoplay.root
    }


    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled", "ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Obtain the FirebaseAnalytics instance.
        analytics = Firebase.analytics

        val webview = bindingMpoplay.webView
        val settings = webview!!.settings

        // These settings are applied before the config request starts, so they are already in
        // place for the first page that getData loads.
        settings.javaScriptEnabled = true
        settings.setSupportZoom(false) // no zoom
        settings.setDomStorageEnabled(true)

        webview!!.setBackgroundColor(Color.TRANSPARENT);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Wide viewport with overview mode makes the page honour its viewport width and start
        // zoomed out to fit the screen.
        settings.useWideViewPort = true;
        settings.loadWithOverviewMode = true;

        settings.loadsImagesAutomatically = true

        // First request reads proxy, color and toast settings; its callback runs later, possibly
        // after the fragment has been detached.
        API.url.httpGet().authentication().bearer(API.token).header(
            mapOf(
                "branchId" to API.branchId,
                "currencyId" to API.currencyId
            )
        ).responseJson { _, _, result ->
            if (!isAdded) return@responseJson

            // The isAdded check above keeps requireActivity and the context casts below from
            // failing once the fragment is gone.
            when (result) {
                is Result.Success -> {
                    // obj() parses the body as a JSON object; a missing key in any getJSONObject
                    // or get call below throws JSONException inside this callback.
                    val json = result.get().obj()

                    val dataObj = json.getJSONObject("data")

                    // get IP data
                    val getIP = dataObj.getJSONObject("proxy")
                        .get("ip")
                    // get port data
                    val getPort = dataObj.getJSONObject("proxy")
                        .get("port")
                    // get string userName data
                    val getUserName = dataObj.getJSONObject("proxy")
                        .get("username")
                    // get string Password data
                    val getPassword = dataObj.getJSONObject("proxy")
                        .get("password")

                    //get ProgressBar loading color
                    val getPro = dataObj.getJSONObject("color")
                        .get("progress_bar")

                    //get refresh Button toast message
                    val getRefresh_button = dataObj.getJSONObject("toast")
                        .get("refresh_button")

                    //get back Button toast message
                    val getBack_button = dataObj.getJSONObject("toast")
                        .get("back_button")


                    // Reads sub_menu from the outer menu entry at index 3; it becomes the
                    // analytics content type.
                    val getSubMenu = json.getJSONObject("data")
                        .getJSONArray("menu")
                        .getJSONObject(3)
                        .get("sub_menu")

                    // Entry 6 of the nested menu array inside entry 3; the same entry supplies
                    // proxy below and url in getData.
                    val getName = json.getJSONObject("data")
                        .getJSONArray("menu")
                        .getJSONObject(3)
                        .getJSONArray("menu")
                        .getJSONObject(6)
                        .get("name")


                    // String templates turn whatever JSON value came back, string, number or
                    // JSONObject.NULL, into text.
                    val bundle = Bundle().apply {
                        putString(FirebaseAnalytics.Param.CONTENT_TYPE, "$getSubMenu")
                        putString(FirebaseAnalytics.Param.ITEM_NAME, "$getName")
                    }
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)


                    // The refresh button is in the activity layout, not this fragment's binding;
                    // setting its listener replaces any listener set on it before.
                    val refreshButton =
                        (context as MainActivity).findViewById<View>(R.id.refreshButton)
                    refreshButton.setOnClickListener {
                        webview.reload() //then reload the web

                        // show toast message when refresh Button is click
                        val toast = Toast(requireActivity())
                        toast.showCustomToast("$getRefresh_button", requireActivity())

                        // add rotate animation when refresh is Clicked
                        refreshButton.clearAnimation()
                        // Pivot is in ABSOLUTE pixels at half the width and height, so a 48x48 px
                        // button turns about (24, 24), its centre.
                        val animation: Animation = RotateAnimation(
                            0f,
                            360f,
                            Animation.ABSOLUTE,
                            (refreshButton.width / 2).toFloat(),
                            Animation.ABSOLUTE,
                            (refreshButton.height / 2).toFloat()
                        )
                        // repeatCount 2 gives three turns of 1000 ms each, about 3 s; fillAfter
                        // keeps the end rotation, which at 360 degrees looks like the start.
                        animation.fillAfter = true
                        animation.repeatCount = 2
                        animation.duration = 1000
                        refreshButton.startAnimation(animation)
                    }


                    // Tints the indeterminate spinner with the configured color; Color.parseColor
                    // throws IllegalArgumentException for text that is neither a # hex code nor a
                    // known color name.
                    bindingMpoplay.progressBar.getIndeterminateDrawable()
                        .setColorFilter(
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor("$getPro"),
                                BlendModeCompat.SRC_IN
                            )
                        )

                    // The WebView needs focus for the key listener below to receive the back key.
                    webview.requestFocus()

                    // Only ACTION_UP of back does the work, so one press counts once; the last
                    // line still returns true for back ACTION_DOWN, keeping the activity from
                    // handling it.
                    webview.setOnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {

                            if (webview.canGoBack()) {
                                webview.goBack()
                            } else {
                                // With a press at t=1000 ms, a second at 1400 gives 1500 > 1400
                                // and exits; one at 1600 only shows the toast again and starts a
                                // new window.
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    // Brings MainActivity back with CLEAR_TOP and a LOGOUT extra,
                                    // then finishes the current activity.
                                    val it = Intent(getActivity(), MainActivity::class.java)
                                    it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    it.putExtra("LOGOUT", true)
                                    startActivity(it)
                                    requireActivity().finish()
                                    // Returns false here, unlike the toast path, so this event is
                                    // not marked consumed.
                                    return@setOnKeyListener false
                                } else {
                                    val toast1 = Toast(requireActivity())
                                    toast1.showCustomToast("$getBack_button", requireActivity())
                                }
                                // Reached only when not exiting, so each press that shows the
                                // toast restarts the 500 ms window.
                                mBackPressed = System.currentTimeMillis()
                            }
                            return@setOnKeyListener true
                        }
                        keyCode == KeyEvent.KEYCODE_BACK
                    }


                    // proxy flag of menu index 3, item 6
                    val getProxy = json.getJSONObject("data")
                        .getJSONArray("menu")
                        .getJSONObject(3)
                        .getJSONArray("menu")
                        .getJSONObject(6)
                        .get("proxy")

                    // Comparing with true matches only a JSON boolean true; a string "true" or any
                    // other value takes the clearing branch.
                    if (getProxy==true){
                        // Rules are tried in order: the proxy at ip:port first, then a direct
                        // connection.
                        val config = ProxyConfig.Builder()
                            .addProxyRule("$getIP:$getPort")
                            .addDirect()
                            .build()
                        // ProxyController applies the override to the app's WebViews as a whole,
                        // not only this one.
                        ProxyController.getInstance().setProxyOverride(config, {

                        }, {

                        })

                    }else{
                        // Drops any override left by an earlier config so pages load without the
                        // proxy.
                        ProxyController.getInstance().clearProxyOverride({

                        }, {

                        })

                    }


                    webview.webViewClient = object : WebViewClient() {

                        override fun onReceivedHttpAuthRequest(
                            view: WebView,
                            handler: HttpAuthHandler,
                            host: String,
                            realm: String
                        ) {
                            // Credentials go only to a challenge whose host equals the configured
                            // ip, with or without :port, ignoring case; other hosts get the
                            // default handling.
                            if (host.equals("$getIP", ignoreCase = true)
                                || host.equals("$getIP:$getPort", ignoreCase = true)
                            ) {
                                handler.proceed("$getUserName", "$getPassword")
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }


                        // open facebook, line and messaging/contact links in an external app
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            // !! throws if WebView passes a null request.
                            val uriUrl = request!!.url.toString()
                            return if (uriUrl.startsWith("whatsapp:")
                                || (uriUrl.contains("facebook"))
                                || (uriUrl.startsWith("line:"))
                                || (uriUrl.startsWith("mailto:"))
                                || (uriUrl.startsWith("tel:"))
                                || (uriUrl.startsWith("tg:"))
                            ) {
                                val i = Intent(Intent.ACTION_VIEW)
                                i.data = Uri.parse(uriUrl)
                                // true tells the WebView the URL was handled; when no app can take
                                // the intent, false lets the WebView load it itself.
                                try {
                                    startActivity(i)
                                    true
                                } catch (e: ActivityNotFoundException) {
                                    false
                                }
                            } else {
                                false
                            }
                        }


                    }


                    // lets page videos go full screen, hiding the toolbar meanwhile
                    val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                    // Video full screen moves the player into customView and hides the activity
                    // toolbar until the page exits full screen.
                    webview.webChromeClient = object : WebChromeClient() {
                        override fun onShowCustomView(
                            view: View?,
                            callback: CustomViewCallback?,
                        ) {
                            super.onShowCustomView(view, callback)
                            // do full screen
                            bindingMpoplay.customView.visibility = View.VISIBLE
                            toolbar.visibility = View.GONE
                            // customView holds the full-screen view over the page while the
                            // toolbar is gone.
                            bindingMpoplay.customView.addView(view)
                        }

                        override fun onHideCustomView() {
                            super.onHideCustomView()
                            // Undoes onShowCustomView: the view is removed, the container hidden
                            // and the toolbar shown again.
                            bindingMpoplay.customView.removeAllViews()
                            bindingMpoplay.customView.visibility = View.GONE
                            toolbar.visibility = View.VISIBLE
                        }
                    }
                    // Called last so the proxy, the auth handler and URL interception are set
                    // before the first page load starts.
                    getData()
                }
                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }
        }

    }


    /**
     * Second request to the same endpoint, used only to read the start URL of the menu entry.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.get().obj()

                        val menuObj = json.getJSONObject("data")
                            .getJSONArray("menu")
                            .getJSONObject(3)
                            .getJSONArray("menu")
                            .getJSONObject(6)
                            .get("url")


                        // History is cleared before loading so canGoBack in the key listener does
                        // not step back past this start page.
                        bindingMpoplay.webView.clearHistory()
                        // The template turns the JSON value into text, so a JSON null becomes the
                        // string "null".
                        bindingMpoplay.webView.loadUrl("$menuObj")


                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.

                    }
                }
            }
    }


}
