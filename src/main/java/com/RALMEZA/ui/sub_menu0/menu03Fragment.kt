/*
 * Shows one remotely configured web page inside a fragment. onViewCreated sets up the WebView,
 * then fetches a JSON config with a bearer token and branch and currency headers. On success it
 * reads the proxy settings, the toast texts, the progress colour and the third item of the second
 * menu group. It then wires the refresh button, the back key, the proxy override, link handling
 * and fullscreen video, and finally calls getData, which fetches the same config again and loads
 * that item's url. A failed request leaves the page blank, and the back-key handler shares
 * mBackPressed to detect a double press.
 */
package com.RALMEZA.ui.sub_menu0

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
import com.RALMEZA.qwerty.databinding.FragmentMenu03Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu03Fragment : Fragment(){

    /**
     * Window in milliseconds for the double back press: a toast at t=1000 and a second press at
     * t=1400 exits because 1000+500 > 1400, while a press at t=1600 only shows the toast again.
     */
    private val TIME_INTERVAL = 500
    /**
     * Time of the last back press that showed the toast. It starts at 0, so the first press can
     * never exit.
     */
    private var mBackPressed: Long = 0
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Set in onCreateView and used by every later callback; being lateinit, any access before
     * onCreateView throws.
     */
    lateinit var bindingMpoplay: FragmentMenu03Binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        bindingMpoplay = FragmentMenu03Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        // These settings are applied before any page loads, so they already hold for the url that
        // getData loads later.
        bindingMpoplay.webView.settings.javaScriptEnabled = true
        bindingMpoplay.webView.settings.setSupportZoom(false)
        bindingMpoplay.webView.settings.domStorageEnabled = true
        bindingMpoplay.webView.setBackgroundColor(Color.TRANSPARENT);
        bindingMpoplay.webView.settings.allowFileAccess = true
        bindingMpoplay.webView.settings.allowContentAccess = true
        bindingMpoplay.webView.settings.useWideViewPort = true
        bindingMpoplay.webView.settings.loadWithOverviewMode = true
        bindingMpoplay.webView.settings.loadsImagesAutomatically = true

        // The callback can arrive after the fragment is detached. The isAdded check drops such a
        // response because the steps that follow cast context and call requireActivity.
        API.Companion.url.httpGet().authentication().bearer(API.Companion.token).header(mapOf("branchId" to API.Companion.branchId, "currencyId" to API.Companion.currencyId))
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        // Proxy fields stay raw JSON values; toString is applied where they build
                        // the proxy rule and match the auth host.
                        val proxyIp = data.getJSONObject("proxy")["ip"]
                        val proxyPort = data.getJSONObject("proxy")["port"]
                        val proxyUsername = data.getJSONObject("proxy")["username"]
                        val proxyPassword = data.getJSONObject("proxy")["password"]
                        val menu = data.getJSONArray("menu")
                        val Progress = data.getJSONObject("color")["progress_bar"]
                        val RefreshButton = data.getJSONObject("toast")["refresh_button"]
                        val BackButton = data.getJSONObject("toast")["back_button"]
                        // Index 1 of menu is the group and index 2 of its inner menu is the item
                        // this fragment shows. The same path is read for the proxy flag and again
                        // in getData, so a change of index must be made in all three places.
                        val contentType = (menu.getJSONObject(1))["sub_menu"]
                        val itemName = (menu.getJSONObject(1)).getJSONArray("menu").getJSONObject(2)["name"]
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, contentType.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }
                        // Anim
                        val refreshView =
                            ((this.context  as MainActivity).findViewById<View>(R.id.refreshButton))
                        // refreshButton
                        refreshView.setOnClickListener {
                            bindingMpoplay.webView.reload()
                            showCustomToast(Toast(this.requireActivity()),RefreshButton.toString(), this.requireActivity())
                            // clearAnimation drops a spin that is still running. repeatCount 2
                            // gives three turns of 1000 ms each around the button centre, and
                            // fillAfter keeps the final angle.
                            refreshView.clearAnimation()
                            val rotateAnim = RotateAnimation(0.0F, 360.0F, (refreshView.width/2).toFloat(), (refreshView.height/2).toFloat())
                            rotateAnim.fillAfter = true
                            rotateAnim.repeatCount = 2
                            rotateAnim.setDuration(1000L)
                            refreshView.startAnimation(rotateAnim)
                        }
                        // Color.parseColor turns the configured string into a colour and throws on
                        // an unknown format; SRC_IN tints only the spinner's own shape with it.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor(Progress.toString()), BlendModeCompat.SRC_IN)
                        // The WebView needs focus so that its key listener receives the back key.
                        bindingMpoplay.webView.requestFocus()
                        // Only the ACTION_UP of back acts. The ACTION_DOWN of back reaches the
                        // last line and returns true, so it is consumed, while every other key
                        // returns false and passes on.
                        bindingMpoplay.webView.setOnKeyListener { _, i, keyEvent ->
                            if (i == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                                if (bindingMpoplay.webView.canGoBack()) {
                                    bindingMpoplay.webView.goBack()
                                    return@setOnKeyListener true
                                }else {
                                    // Back
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // Second press inside the window: relaunches MainActivity
                                        // with CLEAR_TOP and a LOGOUT extra, then finishes the
                                        // current activity.
                                        val intent = Intent(getActivity(), MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        this.requireActivity().finish()
                                        return@setOnKeyListener false
                                    }else{
                                        // First press: shows the configured hint and records the
                                        // time that the next press is measured against.
                                        showCustomToast(Toast(this.requireActivity()),BackButton.toString(), this.requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                        return@setOnKeyListener true
                                    }
                                }
                            }
                            return@setOnKeyListener i == KeyEvent.KEYCODE_BACK
                        }
                        // The flag must be the Boolean true; a string such as "true" fails the
                        // comparison and clears the override instead. addDirect after the proxy
                        // rule lets traffic go direct when the proxy is not used.
                        if (menu.getJSONObject(1).getJSONArray("menu").getJSONObject(2)["proxy"] == true) {
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$proxyPort")
                                .addDirect()
                                .build()
                            ProxyController.getInstance().setProxyOverride(
                                proxyConfig,
                                {},
                                {}
                            )
                        } else {
                            // The override affects every WebView in the app, so it is cleared here
                            // to stop one set earlier from staying active.
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }
                        bindingMpoplay.webView.webViewClient = object: WebViewClient() {
                            // Credentials are supplied only when the challenging host equals the
                            // proxy ip, ignoring case; any other host gets the default handling.
                            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                                if (host.equals(proxyIp.toString(), ignoreCase = true)) {
                                    handler.proceed(proxyUsername.toString(), proxyPassword.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            // Chat, mail and phone schemes, plus any URL containing "facebook", go
                            // to an external app, and returning true stops the WebView loading
                            // them. If no app can handle the URL, false lets the WebView try to
                            // load it itself.
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request!!.url.toString()
                                return if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")) {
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

                        // The toolbar is looked up once here so the fullscreen callbacks can hide
                        // it and show it again.
                        val toolBar =
                            (this.context as MainActivity).findViewById<View>(R.id.toolbar)
                        bindingMpoplay.webView.webChromeClient = object : WebChromeClient() {

                            // Fullscreen
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                // The WebView's fullscreen view is placed in customView and the
                                // toolbar is hidden. onHideCustomView reverses this, and
                                // removeAllViews leaves the container empty for the next
                                // fullscreen.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolBar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolBar.visibility = View.VISIBLE
                            }
                        }
                        getData()
                    }
                }
        }
    }

    /**
     * Requests the config a second time and reads only the item url; a failure leaves the WebView
     * without a page.
     */
    private fun getData(){
        API.Companion.url.httpGet().authentication().bearer(API.Companion.token).header(mapOf("branchId" to API.Companion.branchId, "currencyId" to API.Companion.currencyId))
            .responseJson { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
                is Result.Success -> {
                    val data = result.get().obj().getJSONObject("data")
                    val menu = data.getJSONArray("menu")
                    val url = (menu.getJSONObject(1)).getJSONArray("menu").getJSONObject(2)["url"]
                    // Clearing history before loadUrl makes the loaded page the first entry.
                    // canGoBack then starts false, so the first back press goes to the
                    // double-press exit.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl(url.toString())
                }
            }
        }
    }
}
