/*
 * Shows a web page inside a WebView whose setup comes from a JSON config fetched from API.url with
 * a bearer token and branchId/currencyId headers. onCreateView inflates the binding, and
 * onViewCreated sets up the WebView and requests the config. On success it logs an analytics
 * event, wires the activity's refresh button, tints the progress bar, handles the back key,
 * applies or clears a WebView proxy, and installs the web and chrome clients. Only after that does
 * getData fetch the same endpoint again and load the page URL, so the proxy and clients are
 * already in place for the first load.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu14Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

/**
 * Every config value is read from entry 3 of the "menu" array inside top-level menu entry 2, so
 * the item this fragment shows depends on the server keeping that order.
 */
class menu14Fragment : Fragment() {
    /**
     * Time in milliseconds of the last back press that showed the hint toast. It starts at 0, so
     * the first press can never count as a double press.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds in which a second back press leaves the screen.
     */
    private val TIME_INTERVAL = 500
    /**
     * Set in onCreateView. It must not be read before then, because lateinit throws if it is
     * uninitialized.
     */
    lateinit var bindingMpoplay: FragmentMenu14Binding
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        bindingMpoplay = FragmentMenu14Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled", "SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned here rather than in a field initializer, and used later only inside the network
        // callback.
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        // JavaScript and DOM storage are turned on so that script-driven pages with local storage
        // can run. Wide viewport plus overview mode fits the page to the screen width.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // First of two identical requests to the same endpoint. This one reads proxy, colour,
        // toast and analytics values and wires the UI.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId, "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                // On failure nothing is set up, so the WebView keeps its transparent background
                // and never loads a URL.
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        // obj() is the response parsed as a JSON object. The getJSONObject and
                        // getJSONArray calls below throw if a key is missing.
                        val mainMenu = result.get().obj()

                        val dataBody = mainMenu.getJSONObject("data")
                        val proxyIP = dataBody.getJSONObject("proxy").get("ip")
                        val proxyPort = dataBody.getJSONObject("proxy").get("port")
                        val proxyUsername = dataBody.getJSONObject("proxy").get("username")
                        val proxyPassword = dataBody.getJSONObject("proxy").get("password")
                        val menu = dataBody.getJSONArray("menu")
                        val progressBarColor = dataBody.getJSONObject("color").get("progress_bar")
                        val refreshButtonMessage = dataBody.getJSONObject("toast").get("refresh_button")
                        val backButtonMessage = dataBody.getJSONObject("toast").get("back_button")

                        // The sub_menu of top-level entry 2 becomes the analytics content type,
                        // and the name of its entry 3 becomes the item name.
                        val contentType = menu.getJSONObject(2).get("sub_menu")

                        val itemName = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(3).get("name")

                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$contentType")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")
                        }

                        // The refresh button and toolbar belong to the host activity's layout, so
                        // the context is cast to MainActivity. Any other host would throw here.
                        val refreshBt = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        // Each tap reloads the page, shows the server-supplied refresh message,
                        // and restarts the spin from 0.
                        refreshBt.setOnClickListener {
                            webView.reload()
                            val toast = Toast(requireActivity())
                            toast.showCustomToast("$refreshButtonMessage", requireActivity())
                            refreshBt.clearAnimation()
                            // Pivots on the button's centre. For a 48×48 px button the pivot is
                            // (24, 24).
                            val animation = RotateAnimation(
                                0f, 360f, (refreshBt.width / 2).toFloat(),
                                (refreshBt.height / 2).toFloat()
                            )
                            with(animation) {
                                fillAfter = true
                                // repeatCount 2 plays the rotation three times, so one 1000 ms
                                // turn runs for 3000 ms in total. fillAfter keeps the final frame.
                                repeatCount = 2
                                duration = 1000
                            }
                            refreshBt.startAnimation(animation)
                        }
                        // The colour string must be something Color.parseColor accepts, such as
                        // "#FF0000", or it throws.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(Color.parseColor("$progressBarColor"), BlendModeCompat.SRC_IN)
                        // The WebView needs focus, otherwise its key listener never receives the
                        // back key.
                        webView.requestFocus()
                        // Back first walks the WebView history. With no history left, the first
                        // press shows a hint and a second press within TIME_INTERVAL restarts
                        // MainActivity.
                        webView.setOnKeyListener { _, keycode, event ->
                            if (keycode == KeyEvent.KEYCODE_BACK) {
                                if (event.action == KeyEvent.ACTION_UP) {
                                    // Acts only on ACTION_UP. The matching ACTION_DOWN falls
                                    // through to the final expression, which returns true, so the
                                    // system never handles back itself.
                                    if (webView.canGoBack()) {
                                        webView.goBack()
                                        return@setOnKeyListener true
                                    } else if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // Second back press within TIME_INTERVAL returns to MainActivity
                                        val intent =
                                            Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP plus the LOGOUT extra is sent to MainActivity,
                                        // and then the current activity finishes.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        val toast = Toast(requireActivity())
                                        toast.showCustomToast("$backButtonMessage", requireActivity())
                                    }
                                    // Worked example: a hint shown at 10000 stamps 10000. A press
                                    // at 10300 is inside the window (10500 > 10300) and exits,
                                    // while a press at 10600 shows the hint again and stamps
                                    // 10600.
                                    mBackPressed = System.currentTimeMillis()
                                    return@setOnKeyListener true
                                }
                            }
                            // Keys other than back return false and are left to the WebView.
                            keycode == KeyEvent.KEYCODE_BACK
                        }
                        // Only a JSON Boolean true turns on the override. Any other value clears a
                        // previously set proxy override.
                        if (menu.getJSONObject(2).getJSONArray("menu").getJSONObject(3)
                                .get("proxy") == true
                        ) {
                            // The request goes through ip:port first, and addDirect lets it fall
                            // back to a direct connection.
                            val proxyOverrideConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIP:$proxyPort").addDirect()
                                .build()
                            // setProxyOverride is asynchronous. Both the executor and the
                            // completion listener are empty, so nothing waits for it before
                            // getData loads the page.
                            ProxyController.getInstance().setProxyOverride(proxyOverrideConfig,
                                {
                                },
                                {
                                })
                        } else {
                            ProxyController.getInstance()
                                .clearProxyOverride({}, {})
                        }
                        // Answers HTTP auth challenges only when the host equals the configured
                        // proxy IP, ignoring case, using the config credentials. Other challenges
                        // go to the default handler.
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView, handler: HttpAuthHandler, host: String,
                                realm: String
                            ) {
                                if (host.equals("$proxyIP", ignoreCase = true)) {
                                    handler.proceed("$proxyUsername","$proxyPassword")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val url = request!!.url.toString()
                                // Hands WhatsApp, LINE, mailto, tel and Telegram schemes, and any
                                // URL containing "facebook", to an external app with ACTION_VIEW.
                                if (url.startsWith("whatsapp:") ||
                                    url.contains("facebook") || url.startsWith("line:") || url.startsWith(
                                        "mailto:"
                                    ) || url.startsWith("tel:") || url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // If no app can handle the intent, the exception is swallowed
                                    // and execution falls through to return false, so the WebView
                                    // tries to load the URL itself.
                                    try {
                                        startActivity(intent)
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                                // false lets the WebView load every other URL in place.
                                return false
                            }
                        }
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        // Fullscreen content such as a video is put into customView and the
                        // toolbar is hidden. Hiding the content reverses both steps.
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // The custom view is removed before customView is hidden, so a
                                // later fullscreen request starts with an empty container.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Runs only after every setting above is applied, so the first page load
                        // uses the new clients, key handling and proxy choice.
                        getData()
                    }
                }
            }
    }

    /**
     * Uses the same request as onViewCreated but reads only the page URL. It does not check
     * isAdded, so a response after the fragment detaches still touches the binding.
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
                        val mainMenu = result.get().obj()

                        val dataBody = mainMenu.getJSONObject("data")
                        val menu = dataBody.getJSONArray("menu")

                        // The URL comes from the same menu item that supplied the proxy flag and
                        // analytics name.
                        val url = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(3).get("url")
                        with(bindingMpoplay) {
                            // Clears the history before loading, so the back key cannot return to
                            // an earlier page from a previous load.
                            webView.clearHistory()
                            webView.loadUrl("$url")
                        }
                    }
                }
            }
    }
}
