/*
 * Shows a web page inside an ad-blocking WebView whose settings come from a JSON config fetched
 * over HTTP with a bearer token and branch and currency headers. When that fetch succeeds,
 * onViewCreated reads proxy credentials, colours, toast texts and one fixed menu entry, and logs a
 * select-item analytics event. It then wires the refresh button, Back key handling, proxy
 * override, link routing and full-screen views. Only after that wiring does it call getData, which
 * fetches the same config again and loads the entry's URL, so the page is never loaded if the
 * first request fails. The Back key state lives in mBackPressed and is shared across key events
 * for the fragment's lifetime.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu23Binding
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

/**
 * Hosted by MainActivity: the code casts its context to that class and looks up the activity's
 * refresh button and toolbar by id.
 */
class menu23Fragment : Fragment() {

    /**
     * Set in onCreateView and read by every later callback, including getData's response handler,
     * so it must be inflated before any of them runs.
     */
    lateinit var bindingMpoplay: FragmentMenu23Binding
    private lateinit var analytics: FirebaseAnalytics  //firebase

    /**
     * Time in milliseconds of the last Back press that showed the exit toast; it starts at 0, so
     * the first press on a page with no history always shows the toast rather than logging out.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the second Back press: a press at 10000 stores mBackPressed, a
     * press at 10300 passes 10000 + 500 > 10300 and logs out, while one at 10600 shows the toast
     * again and restarts the window.
     */
    private val TIME_INTERVAL: Int = 500

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        bindingMpoplay = FragmentMenu23Binding.inflate(inflater, container, false)
        // onViewCreated makes its own request for the proxy, colours and listeners, then fetches
        // the page URL, which is loaded as soon as it arrives.
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics  //firebase
        val webView: AdblockWebView = bindingMpoplay.webView
        // JavaScript and DOM storage are enabled for the loaded page, and the wide viewport with
        // overview mode fits the page's width to the screen.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        //ดึงข้อมูล mpop play
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {  //response success
                        //---------------------------------------------------------------
                        //response: JSONObject
                        val jsonObj = result.get().obj()
                        // Every lookup below uses the throwing getters of org.json, so the config
                        // must contain data.proxy with ip, port, username and password,
                        // data.color.progress_bar, data.toast with both button texts, and a menu
                        // array with at least four entries.
                        val data = jsonObj.getJSONObject("data")

                        //proxy
                        val ip = data.getJSONObject("proxy").get("ip")
                        val port = data.getJSONObject("proxy").get("port")
                        val username = data.getJSONObject("proxy").get("username")
                        val password = data.getJSONObject("proxy").get("password")

                        //menu
                        val menu = data.getJSONArray("menu")

                        //progress
                        val progress_bar = data.getJSONObject("color").get("progress_bar")

                        //toast
                        val refresh_button = data.getJSONObject("toast").get("refresh_button")
                        val back_button = data.getJSONObject("toast").get("back_button")

                        // The entry at index 3 of the menu, and item 2 of its own menu array, are
                        // read by fixed position here, in the proxy check and in getData, so
                        // reordering the config's menu changes which page, label and proxy flag
                        // are used.
                        val sub_menu = menu.getJSONObject(3).get("sub_menu")
                        val item_name = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(2).get("name")

                        //firebase
                        val bundle = ParametersBuilder().apply {
                            //---------------------------------------------------------------------
                            //log select item (ลง firebase)
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "${sub_menu}") //ชั้น1
                            // Both values are turned into text through string templates, so a JSON
                            // null is logged as the word null.
                            param(FirebaseAnalytics.Param.ITEM_NAME, "${item_name}") //ชั้น 2
                        }.bundle
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

                        //---------------------------------------------------------------
                        //Api listenner fun(back / logout)
                        val mainActivity = context as MainActivity
                        // The listener goes on the activity's refresh button, so it replaces any
                        // listener set there before and keeps referring to this fragment's
                        // WebView.
                        val viewRefresh = mainActivity.findViewById<View>(R.id.refreshButton)
                        viewRefresh.setOnClickListener {
                            webView.reload()
                            val toast = Toast(requireActivity())
                            showCustomToast(toast, refresh_button.toString(), requireActivity())

                            // Clearing first restarts the spin if the button is tapped while an
                            // earlier one is still running.
                            viewRefresh.clearAnimation()
                            // The pivot is the button's centre in integer pixels: a button 47
                            // pixels wide gives 47/2 = 23.
                            val rotateAnimation = RotateAnimation(
                                0.0f,
                                360.0f,
                                (viewRefresh.width/2).toFloat(),
                                (viewRefresh.height/2).toFloat()
                            )
                            rotateAnimation.fillAfter = true
                            // A repeatCount of 2 plays the turn three times at 1000 ms each, so
                            // the icon spins for about three seconds; fillAfter holds the final
                            // angle, which matches the start.
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            viewRefresh.startAnimation(rotateAnimation)

                        }
                        // progress_bar must be a string Color.parseColor accepts, such as
                        // "#RRGGBB"; SRC_IN keeps the drawable's shape and replaces its colour.
                        bindingMpoplay.progressBar.getIndeterminateDrawable().setColorFilter(
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(progress_bar.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        )   //เปลี่ยนสี progress bar
                        // The WebView needs focus for the key listener below to receive the
                        // hardware Back key.
                        webView.requestFocus()

                        webView.setOnKeyListener(object : View.OnKeyListener {
                            override fun onKey(view: View, i: Int, keyEvent: KeyEvent): Boolean {
                                // Every key other than Back goes on to the page, and Back's
                                // key-down is consumed here, so only the key-up of Back goes on to
                                // the navigation logic below.
                                if ((i != KeyEvent.KEYCODE_BACK) || (keyEvent.action != KeyEvent.ACTION_UP)) return i == KeyEvent.KEYCODE_BACK

                                // Page history is used first, so Back walks through visited pages
                                // before the exit logic is reached.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return true
                                } else if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    // CLEAR_TOP brings an existing MainActivity to the front and
                                    // finishes everything above it, and the intent carries a
                                    // LOGOUT flag set to true.
                                    val intent = Intent(activity, MainActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    intent.putExtra("LOGOUT", true)
                                    startActivity(intent)
                                    requireActivity().finish()
                                    return false
                                } else {
                                    val toast = Toast(requireActivity())
                                    showCustomToast(toast, back_button.toString(), requireActivity())
                                }
                                // Only the toast branch reaches this line, since the other two
                                // return earlier, so the timestamp records when the exit prompt
                                // was shown.
                                mBackPressed = System.currentTimeMillis()
                                return true
                            }
                        })

                        //---------------------------------------------------------------
                        //proxy (mpop play)
                        if(menu.getJSONObject(3).getJSONArray("menu").getJSONObject(2).get("proxy") == true){
                            // The check above needs a JSON boolean true: a string "true" does not
                            // equal the Boolean, so it falls to the else branch, which clears any
                            // override set earlier. The rule is the config's ip and port joined as
                            // ip:port, with a direct connection added after it.
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                .addProxyRule(ip.toString() + ":" + port.toString())
                                .addDirect()
                                .build()
                            // ProxyController applies the override to every WebView in the app
                            // process, not only this one, and the executor and listener passed
                            // here do nothing when the change takes effect.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, { connect -> }, Runnable {

                            })
                        } else {
                            ProxyController.getInstance().clearProxyOverride({ connect -> }, Runnable { })
                        }


                        webView.webViewClient = object : WebViewClient() {

                            override fun onReceivedHttpAuthRequest(
                                view: WebView, handler: HttpAuthHandler, host: String, realm: String
                            ) {
                                // Credentials from the config are sent only when the challenging
                                // host equals the proxy IP, ignoring case; other hosts get the
                                // default handling, which cancels the request.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // A URL that starts with one of these schemes, or contains
                                // "facebook" anywhere, is handed to an external app. Everything
                                // else, and a URL no app takes, stays in the WebView.
                                val url = request!!.url.toString()
                                //เช็คในเว็บ เมื่อกด
                                if (url.startsWith("whatsapp:")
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
                                        return true  //ไม่เปิดหน้าเว็บ
                                    } catch (e: ActivityNotFoundException) {
                                        return false
                                    }
                                } else {
                                    return false
                                }
                            }
                        }
                        // The toolbar is looked up once here and captured by both callbacks below.
                        val mainActivity1 = context as MainActivity
                        val toolbar = mainActivity1.findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {

                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                // The custom view holds content the page asks to show full screen,
                                // such as video. The toolbar is hidden while it is shown and
                                // restored in onHideCustomView, where removeAllViews clears the
                                // container so the next view does not stack on the old one.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called only after the client, key handling and proxy request are in
                        // place, so these are set before the page load starts.
                        getData()
                    }
                }
            }
    }

    /**
     * Repeats the config request and reads only the URL of the same fixed menu entry; on failure
     * nothing is loaded and the WebView stays as it was.
     */
    private fun getData() {
        //ดึงข้อมูล mpop play
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {  //response success
                        //---------------------------------------------------------------
                        //response: JSONObject
                        val jsonObj = result.get().obj()
                        val data = jsonObj.getJSONObject("data")
                        //load url mpop play
                        val menu = data.getJSONArray("menu")

                        val urlQPVip = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(2).get("url")
                        // Clearing the history before the load makes canGoBack false on the first
                        // page, so Back there goes to the exit toast rather than to an earlier
                        // page.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(urlQPVip.toString())
                    }
                }
            }
    }
}
