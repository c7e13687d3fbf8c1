/*
 * Shows a web page inside a fragment, with settings taken from a remote JSON config fetched by an
 * authenticated GET with branch and currency headers. When the first response arrives, its
 * callback logs an analytics event and wires the activity's refresh button. It then tints the
 * progress bar, installs back-key handling, applies or clears a WebView proxy override, and sets
 * the web and chrome clients. Only after that does getData fetch the same config again and load
 * the page URL. The back-key handler and mBackPressed share the double-press timing state.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu24Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu24Fragment : Fragment() {

    /**
     * Set in onCreateView and read later by both network callbacks; lateinit, so reading it before
     * onCreateView runs throws.
     */
    lateinit var bindingMpoplay : FragmentMenu24Binding
    /**
     * Time in milliseconds of the last back press that had no history to go back to. Starting at 0
     * means the first such press always shows the toast, because 0 + 500 is far below the current
     * time.
     */
    private var mBackPressed: Long = 0
    /**
     * Double-press window in milliseconds. For example, a press at t=1000 stores 1000. A second
     * press at t=1400 exits because 1500 > 1400, while one at t=1600 only shows the toast again.
     */
    private val TIME_INTERVAL = 500

    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu24Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        // Inside this block, bare calls such as requestFocus, setOnKeyListener, canGoBack and
        // reload act on the WebView.
        with(bindingMpoplay.webView){
            settings.javaScriptEnabled = true
            settings.setSupportZoom(false) //缩放
            settings.domStorageEnabled = true //dom存储
            setBackgroundColor(Color.TRANSPARENT)
            settings.allowFileAccess = true
            settings.allowContentAccess = true  //内容访问权限
            settings.useWideViewPort = true //设置此属性，可任意比例缩放大视图默认值
            settings.loadWithOverviewMode = true //html网页设置缩放比例 调整
            settings.loadsImagesAutomatically  = true  //支持自动加载图片

            API.url.httpGet()
                .authentication()
                .bearer(API.token)
                .header(mapOf("branchId" to API.branchId , "currencyId" to API.currencyId))
                .responseJson { _, _, result ->
            if (!isAdded) return@responseJson
            // The isAdded check just above drops late responses, since the code below needs a live
            // activity and context.
            when (result) {
                is Result.Success -> {

                    // getJSONObject and getJSONArray throw JSONException when a key or index is
                    // missing, and nothing here catches it.
                    val jsonObject = result.get().obj().getJSONObject("data")

                    /**setProxy**/
                    val ip = jsonObject.getJSONObject("proxy")["ip" ]
                    // These values come back as untyped objects and are turned into strings with
                    // toString where they are used.
                    val port = jsonObject.getJSONObject("proxy")["port"]
                    val username = jsonObject.getJSONObject("proxy")["username"]
                    val password = jsonObject.getJSONObject("proxy")["password"]

                    /**Menu_Array**/
                    val menu = jsonObject.getJSONArray("menu")
                    // Must be a string that Color.parseColor accepts, such as "#FF0000"; otherwise
                    // the tinting below throws IllegalArgumentException.
                    val progress_bar = jsonObject.getJSONObject("color")["progress_bar"]
                    val refresh_button = jsonObject.getJSONObject("toast")["refresh_button"]
                    val back_button = jsonObject.getJSONObject("toast")["back_button"]

                    /**Firebase**/
                    val subMenuFirebase = menu.getJSONObject(3)["sub_menu"]
                    // Index 3 of the top-level menu, then index 3 of its nested menu. The same
                    // entry supplies the proxy flag below and the URL in getData.
                    val nameMenulv2Firebase = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(3)["name"]
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenuFirebase.toString())
                        param(FirebaseAnalytics.Param.ITEM_NAME, nameMenulv2Firebase.toString())
                    }


                    /**Refresh_btn**/
                    val refreshButton  = (this@menu24Fragment.context as MainActivity).findViewById<View>(R.id.refreshButton)
                    // Each successful response replaces the click listener on the activity's
                    // shared refresh button.
                    refreshButton.setOnClickListener {
                        reload()
                        Toast(requireActivity()).showCustomToast(refresh_button.toString(),requireActivity())
                        // Clearing first restarts the spin from zero when the button is tapped
                        // again mid-animation.
                        refreshButton.clearAnimation();
                        // Rotates about the button's centre. A repeatCount of 2 gives three turns
                        // of 1000 ms each, and fillAfter keeps the final pose.
                        val anime = RotateAnimation(
                            0.0f,
                            360.0f, (refreshButton.getWidth() / 2).toFloat(),
                            (refreshButton.getHeight() / 2).toFloat()
                        );
                        anime.fillAfter = true;
                        anime.repeatCount = 2;
                        anime.duration = 1000
                        refreshButton.startAnimation(anime);
                    }

                    /**ProgressBar_Color**/
                   bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                       .createBlendModeColorFilterCompat(
                           Color.parseColor
                           (progress_bar.toString()), BlendModeCompat.SRC_IN)

                    // The WebView needs focus to receive the back key in its key listener.
                    requestFocus()
                    setOnKeyListener { _, keyCode, event ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_BACK -> {
                                // Only ACTION_UP is acted on; the ACTION_DOWN of the back key
                                // still reaches the return true below and is consumed.
                                if (event.action == KeyEvent.ACTION_UP) {
                                    // Browsing history takes priority over the exit logic.
                                    if (canGoBack()) {
                                        goBack()
                                        return@setOnKeyListener true
                                    }
                                    // A second press inside TIME_INTERVAL restarts MainActivity
                                    // with CLEAR_TOP and a LOGOUT extra, then finishes the current
                                    // activity.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true);
                                        startActivity(intent);
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        // The first press shows the configured back_button text.
                                        Toast(requireActivity()).showCustomToast(back_button.toString(),requireActivity())
                                    }
                                    mBackPressed = System.currentTimeMillis()
                                }
                                // Back presses that do not exit are consumed.
                                return@setOnKeyListener true
                            }
                        }
                        // Any other key returns false, so the WebView handles it normally.
                        keyCode == KeyEvent.KEYCODE_BACK
                    }

                    /**ProxyServer**/
                    if (menu.getJSONObject(3).getJSONArray("menu").getJSONObject(3)["proxy"] == true) {
                        // Sends traffic through ip:port, with addDirect adding a direct-connection
                        // rule after the proxy.
                        val proxyConfig = ProxyConfig.Builder()
                            .addProxyRule("$ip:$port")
                            .addDirect()
                            .build()
                        // A ProxyController override applies to all WebViews in the app process,
                        // not only this one.
                        ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                    } else {
                        // When the flag is not true, clearing removes any override set earlier in
                        // the process.
                        ProxyController.getInstance().clearProxyOverride({}, {})
                    }

                    /**URL ASSET**/
                    webViewClient = object : WebViewClient() {
                        // Proxy credentials are given only when the challenging host equals the
                        // config's ip, ignoring case; other hosts get the default handling.
                        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                            if (host.equals(ip.toString(), ignoreCase = true)) {
                                handler.proceed(username.toString() , password.toString())
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val url = request!!.url.toString()
                            // The "facebook" test matches anywhere in the URL, so ordinary https
                            // links containing it are also handed to an external app.
                            if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") ||  url.startsWith("mailto:") || url.startsWith("tel:") ||  url.startsWith("tg:")){
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                // If no app handles the intent, the exception is swallowed and the
                                // code falls through to return false.
                                try {
                                    startActivity(intent)
                                    return true
                                } catch (e: ActivityNotFoundException) {
                                }
                            }
                            // Returning false lets the WebView load the URL itself.
                            return false
                        }
                    }

                    /**UI ASSET**/
                    val toolbar  = (this@menu24Fragment.context as MainActivity).findViewById<View>(R.id.toolbar)
                    // Moves fullscreen content, such as video, into customView and hides the
                    // toolbar until the page exits fullscreen.
                    webChromeClient = object : WebChromeClient() {
                        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                            super.onShowCustomView(view, callback)
                            bindingMpoplay.customView.visibility = View.VISIBLE
                            toolbar.visibility = View.GONE
                            bindingMpoplay.customView.addView(view)

                        }
                        // Reverses onShowCustomView by emptying and hiding the container and
                        // showing the toolbar again.
                        override fun onHideCustomView() {
                            super.onHideCustomView()
                            bindingMpoplay.customView.removeAllViews()
                            bindingMpoplay.customView.visibility = View.GONE
                            toolbar.visibility = View.VISIBLE
                        }
                    }
                    // Called last so that the proxy and both clients are in place before any page
                    // loads.
                    getData()
                }

                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }
                }
        }
    }


    /**
     * Repeats the config request and loads the URL found at the same menu path used for the proxy
     * flag. It has no isAdded check, so it relies on the binding still being set.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId , "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                if (result is Result.Success){
                    val jsonObject = result.get().obj().getJSONObject("data")
                    val menu = jsonObject.getJSONArray("menu")
                    val urls = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(3)["url"]
                    bindingMpoplay.webView.clearHistory()
                    // The string template turns the untyped JSON value into the URL string;
                    // history was cleared just before, so back navigation starts from this load.
                    bindingMpoplay.webView.loadUrl("$urls")
                }
                    // A failed request leaves the WebView without a page.
                    if (result is Result.Failure){
                        // Without the config the page stays empty.
                    }
            }
    }
}
