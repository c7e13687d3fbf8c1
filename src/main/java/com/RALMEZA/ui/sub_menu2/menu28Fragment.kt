/*
 * Shows a server-configured web page in a WebView, with its look, proxy and back behaviour set by
 * a JSON config. onViewCreated sets up the WebView and requests the config with the bearer token
 * and the branch and currency headers. On success it logs an analytics event, wires the activity's
 * refresh button, tints the progress bar, and installs the key, proxy, navigation and fullscreen
 * handlers. Only then does it call getData, which requests the same endpoint again and loads the
 * page URL, so every handler is in place before the first load. If either request fails, nothing
 * further happens and the page stays blank.
 */
package com.RALMEZA.ui.sub_menu2

import android.annotation.SuppressLint
import android.graphics.Color
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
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
import com.RALMEZA.qwerty.databinding.FragmentMenu28Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu28Fragment : Fragment() {

    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var bindingMpoplay: FragmentMenu28Binding
    /**
     * Time of the last back press that showed the exit toast. It starts at zero, so the first
     * press can never count as the second of a pair.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the second back press. After a press at 1000, a press at 1400 is
     * before 1500 and exits, while a press at 1600 only shows the toast again.
     */
    private val TIME_INTERVAL = 500

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        bindingMpoplay = FragmentMenu28Binding.inflate(inflater, container, false)
        val root: View = bindingMpoplay.root
        return root
    }

    private lateinit var analytics: FirebaseAnalytics
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before the request starts, because the success callback logs through it.
        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView

        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)

        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        "${API.url}".httpGet()
            .authentication()
            .bearer(API.token)
            .header("branchId" to API.branchId,"currencyId" to API.currencyId)
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                // The response may arrive after the fragment is detached. The isAdded check above
                // stops the callback before it reaches requireActivity or the binding.
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }

                    is Result.Success -> {

                        // The config must hold data with proxy, menu, color and toast objects.
                        // org.json throws JSONException for any missing key or out-of-range index,
                        // including the menu indexes below.
                        val jsonObject = result.get().obj().getJSONObject("data")

                        /*get data*/
                        val ip = jsonObject
                            .getJSONObject("proxy")
                            .get("ip")

                        val port = jsonObject
                            .getJSONObject("proxy")
                            .get("port")

                        val username = jsonObject
                            .getJSONObject("proxy")
                            .get("username")

                        val password = jsonObject
                            .getJSONObject("proxy")
                            .get("password")

                        val menu = jsonObject
                            .getJSONArray("menu")

                        val progressBar = jsonObject
                            .getJSONObject("color")
                            .get("progress_bar")

                        val refreshButtonText = jsonObject
                            .getJSONObject("toast")
                            .get("refresh_button")

                        val backButton = jsonObject
                            .getJSONObject("toast")
                            .get("back_button")

                        /*custom event name*/
                        val sub_menu = menu
                            .getJSONObject(3)
                            .get("sub_menu")

                        // Reads the name of the eighth entry inside the fourth menu entry. This is
                        // the same entry getData takes its URL from.
                        val item_name = menu
                            .getJSONObject(3)
                            .getJSONArray("menu")
                            .getJSONObject(7)
                            .get("name")

                        // The fourth menu's sub_menu value is sent as the content type and the
                        // entry name as the item name.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$sub_menu")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$item_name")
                        }

                        // Assumes the host activity is MainActivity. setOnClickListener replaces
                        // any earlier listener, so reloading the config does not stack handlers.
                        val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()

                            Toast(requireActivity()).showCustomToast("$refreshButtonText", requireActivity())

                            refreshButton.clearAnimation()

                            // The pivot is the button's centre. repeatCount 2 gives three full
                            // turns of 1000 ms each, and clearAnimation above cancels a spin still
                            // running from an earlier tap.
                            val anim = RotateAnimation(0f, 360f, (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                            anim.fillAfter = true
                            anim.repeatCount = 2
                            anim.duration = 1000
                            refreshButton.startAnimation(anim)
                        }

                        /*set progress bar color*/
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor("$progressBar"), BlendModeCompat.SRC_IN
                            )

                        /*manage webview*/
                        webView.requestFocus()
                        // The listener only receives keys while the WebView has focus, which is
                        // why requestFocus runs first. A back press on key-up goes back in history
                        // if it can. Otherwise a second press within TIME_INTERVAL restarts
                        // MainActivity, and the first press only shows the toast.
                        webView.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == MotionEvent.ACTION_UP) {
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@OnKeyListener true
                                } else {
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // CLEAR_TOP removes the activities above an existing
                                        // MainActivity, and LOGOUT=true is passed along to it.
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    }
                                    Toast(requireActivity()).showCustomToast("$backButton", requireActivity())
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Returns true for every back key event, including key-down, so the
                            // default back handling does not also run. Only the exit branch above
                            // returns false.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })

                        /*proxy*/
                        when (menu
                            .getJSONObject(3)
                            .getJSONArray("menu")
                            .getJSONObject(7)
                            .get("proxy")) {
                            // Only a Boolean true matches. A string "true" or any other value
                            // takes the else branch.
                            true -> {
                                // Rules are tried in order: the ip:port proxy first, then a direct
                                // connection.
                                val proxyConfig = ProxyConfig.Builder()
                                    .addProxyRule("$ip:$port")
                                    .addDirect()
                                    .build()
                                // The override applies to all WebViews in the app process, not
                                // just this one.
                                ProxyController.getInstance()
                                    .setProxyOverride(proxyConfig, {}, {})
                            }

                            else -> {
                                // Removes any override set by an earlier config load.
                                ProxyController.getInstance()
                                    .clearProxyOverride({}, {})
                            }
                        }

                        /*add auth proxy*/
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials are supplied only when the challenging host matches
                                // the proxy IP, ignoring case. Other hosts get the default
                                // handling, which cancels the request.
                                if (host.equals("$ip", ignoreCase = true)) {
                                    handler.proceed("$username", "$password")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val url = request!!.url.toString()
                                // URLs with these scheme prefixes, or containing the listed
                                // substring, are handed to another app through ACTION_VIEW.
                                if (url.startsWith("whatsapp:") ||
                                    url.contains("facebook") ||
                                    url.startsWith("line:") ||
                                    url.startsWith("mailto:") ||
                                    url.startsWith("tel:") ||
                                    url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try {
                                        startActivity(intent)
                                        // If no app handles the intent, the exception is swallowed
                                        // and control falls through to return false.
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                                // Returning false lets the WebView load the URL itself.
                                return false
                            }
                        }

                        // The activity toolbar is looked up once here, then hidden while a
                        // fullscreen view is shown and restored when it is hidden.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {

                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                // Fullscreen content such as video is placed in the customView
                                // container, which covers the page.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing the views releases the fullscreen content, so the next
                                // onShowCustomView starts with an empty container.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last so the key, proxy and client handlers are installed before
                        // any page loads.
                        getData()
                    }
                }
            }
    }

    /**
     * Requests the config a second time and loads the URL of the fourth menu's eighth entry.
     * Unlike the first request, this callback has no isAdded check before it touches the binding.
     */
    private fun getData() {
        "${API.url}".httpGet()
            .authentication()
            .bearer(API.token)
            .header("branchId" to API.branchId,"currencyId" to API.currencyId)
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }

                    is Result.Success -> {

                        // Follows the same menu path as item_name and throws JSONException if any
                        // step is missing.
                        val get_url =
                            result.get()
                                .obj()
                                .getJSONObject("data")
                                .getJSONArray("menu")
                                .getJSONObject(3)
                                .getJSONArray("menu")
                                .getJSONObject(7)
                                .get("url")


                        /*load url*/
                        bindingMpoplay.webView.clearHistory()
                        // History is cleared first, so canGoBack is false on the new page. A back
                        // press then starts the exit countdown instead of returning to an earlier
                        // page.
                        bindingMpoplay.webView.loadUrl(get_url.toString())
                    }
                }
            }
    }
}
