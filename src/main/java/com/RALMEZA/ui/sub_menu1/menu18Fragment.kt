/*
 * Shows a web page in an ad-blocking WebView whose address, proxy and display settings all come
 * from a JSON config fetched from API.url with a bearer token and branch and currency headers.
 * onViewCreated sets up the WebView, then on a successful fetch wires the refresh button,
 * progress-bar tint, Back-key handling, proxy override and WebView and Chrome clients, and calls
 * getData last. getData fetches the same config again and loads the URL it names, so the page only
 * loads once the clients and proxy are in place. The binding and the time of the last Back press
 * are state shared across these callbacks.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu18Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu18Fragment : Fragment() {

    /**
     * Set in onCreateView and read later from network callbacks and the Chrome client, so those
     * must not run before onCreateView.
     */
    lateinit var bindingMpoplay: FragmentMenu18Binding
    /**
     * Time in milliseconds of the last Back press made when the WebView had no history; starting
     * at 0 means the first press never counts as the second of a pair.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the double press: a press at 10000 followed by one at 10400
     * passes, since 10000 + 500 > 10400.
     */
    private val TIME_INTERVAL = 500
    private lateinit var analytics: FirebaseAnalytics

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bindingMpoplay = FragmentMenu18Binding.inflate(inflater, container, false)
        // getData's request for the page URL starts once onViewCreated's has set up the WebView.
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled", "UseRequireInsteadOfGet")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val myWebView: AdblockWebView = bindingMpoplay.webView
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.setSupportZoom(false)
        myWebView.settings.domStorageEnabled = true
        // A transparent background lets the fragment layout show through until the page paints.
        myWebView.setBackgroundColor(Color.TRANSPARENT)
        myWebView.settings.allowFileAccess = true
        myWebView.settings.allowContentAccess = true
        myWebView.settings.useWideViewPort = true
        myWebView.settings.loadWithOverviewMode = true
        myWebView.settings.loadsImagesAutomatically = true

        // The response handler drops the result once the fragment is detached, because the success
        // path uses requireActivity and the hosting activity.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }

                    is Result.Success -> {
                        // Each getJSONObject, getJSONArray and get below throws if its key or
                        // index is absent, so the config must carry every field read here or the
                        // rest of the setup does not run.
                        val jsonData = result.get().obj().getJSONObject("data")
                        // The proxy values are kept as raw JSON values and only turned into
                        // strings by the templates where they are used.
                        val proxyIp = jsonData.getJSONObject("proxy").get("ip")
                        val proxyPort = jsonData.getJSONObject("proxy").get("port")
                        val proxyUser = jsonData.getJSONObject("proxy").get("username")
                        val proxyPwd = jsonData.getJSONObject("proxy").get("password")

                        val menu = jsonData.getJSONArray("menu")
                        val color = jsonData.getJSONObject("color").get("progress_bar")
                        val refresh = jsonData.getJSONObject("toast").get("refresh_button")
                        val backToast = jsonData.getJSONObject("toast").get("back_button")

                        // Reads index 2 of the top-level menu and index 7 of that entry's own
                        // menu; the same entry is read again for its proxy flag and, in getData,
                        // for its URL.
                        val subMenu = menu.getJSONObject(2).get("sub_menu")
                        val itemName = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(7).get("name")

                        val params = ParametersBuilder()
                        params.param(FirebaseAnalytics.Param.CONTENT_TYPE, "$subMenu")
                        params.param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")

                        // Logs a SELECT_ITEM event with the entry's sub_menu as content type and
                        // its name as item name.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params.bundle)

                        // The refresh button belongs to the activity, not this fragment's layout,
                        // so the cast requires the host to be MainActivity, and this listener
                        // replaces any earlier one.
                        val refreshBtn: View =
                            (context as MainActivity).findViewById(R.id.refreshButton)
                        refreshBtn.setOnClickListener {
                            myWebView.reload()
                            val mToast = Toast(requireActivity())
                            val text = refresh
                            showCustomToast(mToast, "$text", requireActivity())
                            // Stops an earlier spin so a repeated tap restarts from 0 degrees.
                            refreshBtn.clearAnimation()

                            // The pivot is the button's centre in pixels; a 96 px wide button
                            // turns about 48.
                            val rotate = RotateAnimation(
                                0f, 360f,
                                (refreshBtn.width / 2).toFloat(),
                                (refreshBtn.height / 2).toFloat()
                            )
                            rotate.fillAfter = true
                            // Two repeats give three turns of 1000 ms each, three seconds in all.
                            rotate.repeatCount = 2
                            rotate.duration = 1000

                            refreshBtn.startAnimation(rotate)
                        }

                        val loading = bindingMpoplay.progressBar
                        // Color.parseColor throws on a value it cannot parse; SRC_IN paints the
                        // spinner in that colour while keeping its shape.
                        loading.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("$color"), BlendModeCompat.SRC_IN)

                        // Focus lets key events reach the OnKeyListener set below.
                        myWebView.requestFocus()
                        // Back goes back in the page history; a second quick press restarts the main screen
                        myWebView.setOnKeyListener(OnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (myWebView.canGoBack()) {
                                    myWebView.goBack()
                                    return@OnKeyListener true
                                } else {
                                    // Only a press within TIME_INTERVAL of the last recorded one
                                    // takes this branch.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent =
                                            Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP brings an existing MainActivity to the top
                                        // with the LOGOUT extra instead of stacking a new one on
                                        // this screen.
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT",true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        // This path returns false, so this Back event is not
                                        // consumed by the listener.
                                        return@OnKeyListener false
                                    } else {
                                        val mToast = Toast(requireActivity())
                                        val text = backToast
                                        showCustomToast(mToast, "$text", requireActivity())
                                    }
                                    // Reached only after the toast, so the time recorded is that
                                    // of the first press of a pair.
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Every Back event reaching this point is consumed, including Back
                            // ACTION_DOWN; non-Back keys go on to the WebView.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })

                        // Comparing to true matches only a JSON boolean true; a string such as
                        // "true" falls to the else branch.
                        if(menu.getJSONObject(2).getJSONArray("menu").getJSONObject(7).get("proxy") == true) {
                            // Requests go through the configured proxy, and addDirect makes a
                            // direct connection the fallback rule.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$proxyPort")
                                .addDirect()
                                .build()
                            ProxyController.getInstance().setProxyOverride(proxyConfig,{},{})
                        } else {
                            // ProxyController applies app-wide, so clearing here keeps an earlier
                            // override from carrying over to this page.
                            ProxyController.getInstance().clearProxyOverride({},{})
                        }

                        @Suppress("DEPRECATION")
                        myWebView.webViewClient = (object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String,
                            ) {
                                // Credentials are given only when the challenge comes from the
                                // proxy host, compared as text without case; other hosts get the
                                // default handling, which cancels the request.
                                if (host.equals("$proxyIp", ignoreCase = true)) {
                                    handler.proceed("$proxyUser", "$proxyPwd")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): Boolean {
                                // The double-bang throws if WebView passes a null request.
                                val url = request!!.url.toString()
                                return when {
                                    // These schemes and substrings are handed to an external app.
                                    // "facebook" matches anywhere in the URL, including the path
                                    // and query.
                                    url.startsWith("whatsapp:") or url.contains("facebook") or url.startsWith(
                                        "line:",
                                    ) or url.startsWith("mailto:") or url.startsWith("tel:") or url.startsWith(
                                        "tg:",
                                    ) -> {
                                        // Returning true stops the WebView loading the URL itself;
                                        // when no app can take the intent, false lets the WebView
                                        // try.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        try {
                                            startActivity(intent)
                                            true
                                        } catch (e: ActivityNotFoundException) {
                                            false
                                        }
                                    }

                                    else -> false
                                }
                            }
                        })

                        // The activity's toolbar is hidden while a full-screen view is shown and
                        // restored when it closes.
                        val toolBar: View =
                            (context as MainActivity).findViewById(R.id.toolbar)
                        myWebView.webChromeClient = (object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                // The view WebView hands over, such as full-screen video, is
                                // placed in the customView container.
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolBar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing the views keeps a later full-screen view from stacking
                                // on an old one.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolBar.visibility = View.VISIBLE
                            }
                        })
                        // Called only on this success path, after every client and the proxy are
                        // set, so a failed first fetch leaves the page unloaded.
                        getData()
                    }
                }
            }
    }

    /**
     * Fetches the config with the same request as onViewCreated and loads the page address named
     * in it, writing to the WebView through the binding.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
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
                        val jsonData = result.get().obj().getJSONObject("data")

                        // Same entry as in onViewCreated: index 2 of the top-level menu, then
                        // index 7 of its nested menu.
                        val url = jsonData.getJSONArray("menu").getJSONObject(2).getJSONArray("menu").getJSONObject(7).get("url")
                        // Dropping earlier back and forward entries before the load keeps Back
                        // from returning to pages shown before this load.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl("$url")
                    }
                }
            }
    }
}
