/*
 * Shows a remotely configured web page inside an AdblockWebView. onCreateView inflates the
 * binding, then onViewCreated sets the WebView options and sends one authenticated GET to API.url.
 * On success it reads the "data" object and uses it for several setup steps: it logs an analytics
 * event, wires the activity's refresh button, tints the progress bar, handles the back key, sets
 * or clears a proxy override, and installs the web and chrome clients. Only after that does
 * getData fetch the same endpoint again and load the page, so the clients are already in place
 * before the first load. mBackPressed keeps the back-press timing between key events.
 */
package com.RALMEZA.ui.sub_menu2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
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
import androidx.annotation.RequiresApi
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.qwerty.databinding.FragmentMenu22Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu22Fragment : Fragment() {
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Assigned in onCreateView; every later use, including those inside the network callbacks,
     * assumes it is already set.
     */
    lateinit var bindingMpoplay: FragmentMenu22Binding
    /**
     * Time of the last back press that found no page history. It starts at 0, so the first such
     * press can never count as the second of a pair.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 500 // milliseconds, desired time passed between two back presses.

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu22Binding.inflate(inflater, container, false)
        val root: View = bindingMpoplay.root
        return root
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(Build.VERSION_CODES.Q)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView: AdblockWebView = bindingMpoplay.webView
        webView.settings.setJavaScriptEnabled(true)
        webView.settings.setSupportZoom(false)
        webView.settings.setDomStorageEnabled(true)
        // A transparent background lets the fragment's own background show until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.setAllowFileAccess(true)
        webView.settings.setAllowContentAccess(true)
        // Together with loadWithOverviewMode, pages are laid out at their viewport width and then
        // zoomed out to fit the screen.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // Sends the bearer token plus branchId and currencyId headers. The callback can run after
        // the fragment is detached, so it returns early when isAdded is false.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)
            )
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Success -> {
                        // Each getJSONObject or getJSONArray call below needs its key or index to
                        // exist in the response.
                        val jsonObject = result.get().obj().getJSONObject("data")
                        // The proxy values stay untyped and are turned into text with toString
                        // only where used: in the proxy rule and in the auth handler.
                        val ip = jsonObject.getJSONObject("proxy").get("ip")
                        val port = jsonObject.getJSONObject("proxy").get("port")
                        val username = jsonObject.getJSONObject("proxy").get("username")
                        val password = jsonObject.getJSONObject("proxy").get("password")
                        val menu = jsonObject.getJSONArray("menu")
                        val progressBarColor =  jsonObject.getJSONObject("color").get("progress_bar")
                        val refresh =  jsonObject.getJSONObject("toast").get("refresh_button")
                        val backPressed =  jsonObject.getJSONObject("toast").get("back_button")
                        // Entry 3 of "menu" and entry 1 of its inner "menu" array are also read
                        // for the proxy flag and in getData, so a change of index must be made in
                        // all three places.
                        val subMenu =  menu.getJSONObject(3).get("sub_menu")
                        val itemName =  menu.getJSONObject(3).getJSONArray("menu").getJSONObject(1).get("name")
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }
                        // The refresh button and toolbar belong to the activity's layout, not this
                        // fragment, and the cast requires the host activity to be MainActivity.
                        val refreshButton = ((context as MainActivity)).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            showCustomToast(
                                Toast(requireActivity()),
                                refresh.toString(),
                                requireActivity() as Activity
                            )
                            refreshButton.clearAnimation()
                            // The pivot is the button's centre: a 48x48 button turns around
                            // (24,24). clearAnimation first lets repeated taps restart from 0
                            // degrees. repeatCount 2 gives three full turns, 3 seconds in total at
                            // 1000 ms each, and fillAfter keeps the final frame.
                            val rotate: RotateAnimation = RotateAnimation(0f,360f,(refreshButton.width/2).toFloat(), (refreshButton.height/2).toFloat())
                            rotate.fillAfter = true
                            rotate.repeatCount = 2 //You can set your count value here
                            rotate.duration = 1000 // you can set your animation time duration here
                            refreshButton.startAnimation(rotate)
                        }
                        // SRC_IN replaces the drawable's colour but keeps its alpha.
                        // Color.parseColor needs a format it accepts, such as "#RRGGBB", otherwise
                        // it throws.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor.toString()),
                            BlendModeCompat.SRC_IN
                        )
                        // The WebView takes focus so that key events reach the listener set below.
                        webView.requestFocus()
                        // getting the webView on back key press
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Acting only on ACTION_UP makes one press trigger once rather
                                // than on both down and up.
                                if (event.action == KeyEvent.ACTION_UP) {
                                    if (webView.canGoBack()) { //if webView can go back to previous page
                                        webView.goBack() //goes to previous page
                                        return@setOnKeyListener true //consumed the back key and stops it from being propagated to other views
                                    } else {
                                        //custom back button
                                        //exit from the webview to the app, on 2 back key press
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) when {
                                            else -> {
                                                // The restart intent carries a LOGOUT extra and the
                                                // CLEAR_TOP flag, and the current activity is
                                                // finished right after.
                                                val restartIntent = Intent(activity, MainActivity::class.java)
                                                restartIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                restartIntent.putExtra("LOGOUT", true)
                                                startActivity(restartIntent)
                                                requireActivity().finish()
                                                return@setOnKeyListener false
                                            }
                                        }
                                        else showCustomToast(
                                            Toast(requireActivity()),
                                            backPressed.toString(),
                                            requireActivity() as Activity
                                        )
                                        // Runs after the toast as well, so it opens the window for
                                        // the next press. With a first press at t=0, a second at
                                        // 400 ms restarts the app, while one at 600 ms only shows
                                        // the toast again and resets the time.
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                }
                            }
                            // Every back event is reported as handled, down as well as up, so the
                            // activity never sees it. All other keys pass through.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                        // The comparison matches only a JSON boolean true. A string "true" takes
                        // the else branch and clears the override.
                        if (menu.getJSONObject(3).getJSONArray("menu").getJSONObject(1).get("proxy") == true) {
                            // All traffic goes through ip:port, and addDirect adds a direct
                            // connection as the next rule. ProxyController applies the override to
                            // every WebView in the app process, not only this one.
                            val proxyOverride =
                                ProxyConfig.Builder().addProxyRule("$ip:$port").addDirect()
                                    .build()
                            ProxyController.getInstance().setProxyOverride(
                                proxyOverride,
                                { command -> command.run {} }) {}
                        } else {
                            ProxyController.getInstance().clearProxyOverride(
                                { command -> command.run {} }) {}
                        }
                        webView.setWebViewClient(object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Only auth challenges from the proxy host get the configured
                                // credentials. Challenges from any other host fall back to
                                // WebViewClient's default handling.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            // Returning false lets the WebView load the URL itself, while true
                            // means the URL was handed to another app.
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val intent: Intent
                                val url = request!!.url.toString()
                                intent = when {
                                    // The "facebook" test matches anywhere in the URL, so an
                                    // ordinary web link with that word in its path or query is
                                    // also sent out. The other tests check scheme prefixes only.
                                    url.startsWith("whatsapp:") ||
                                            url.contains("facebook") ||
                                            url.startsWith("line:") ||
                                            url.startsWith("mailto:") ||
                                            url.startsWith("tel:") ||
                                            url.startsWith("tg:") -> Intent(Intent.ACTION_VIEW)
                                    else -> return false
                                }
                                intent.data = Uri.parse(url)
                                try {
                                    startActivity(intent)
                                    return true
                                } catch (e: ActivityNotFoundException) {
                                    // If no installed app can open the link, the WebView tries to
                                    // load it itself.
                                    return false
                                }
                            }

                        })

                        // The toolbar is hidden while the page shows a full-screen custom view,
                        // such as video, and comes back when that view closes.
                        val hide = ((context as MainActivity)).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?,
                            ) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                hide.visibility = View.GONE
                                // The page's view is placed in the customView container, and
                                // onHideCustomView removes it with removeAllViews.
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                hide.visibility = View.VISIBLE
                            }
                        }
                        // The page is requested only here, after the clients and the proxy call
                        // have been set up above.
                        getData()
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }


    }

    /**
     * Repeats the same authenticated request but reads only the page URL from the same menu entry
     * as onViewCreated.
     */
    private fun getData(){
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jsonObject = result.get().obj().getJSONObject("data")
                        val menu = jsonObject.getJSONArray("menu")
                        //access the inner object by key and return the result
                        val url =  menu.getJSONObject(3).getJSONArray("menu").getJSONObject(1).get("url")
                        // Clearing the history first makes the loaded page the first entry, so
                        // canGoBack is false there and a back press goes to the double-press exit
                        // path.
                        bindingMpoplay.webView.clearHistory();
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }
}
