/*
 * Shows a WebView page configured by a remote JSON config, which Fuel fetches with the API token
 * and the branch and currency headers. onViewCreated fetches the config, logs an analytics event,
 * wires the activity's refresh button, tints the progress bar, installs back-key handling and sets
 * or clears a WebView proxy. It then attaches both client classes and calls getData, which fetches
 * the config again and loads the chosen item's URL. Back presses with no history share
 * mBackPressed, so leaving needs a quick double press.
 */
package com.RALMEZA.ui.sub_menu0

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.Toast
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.qwerty.databinding.FragmentMenu09Binding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu09Fragment : Fragment() {
    /**
     * Left public because OnViewCreatedWebChromeClient reads customView through it; any use before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var bindingMpoplay: FragmentMenu09Binding
    /**
     * Time in milliseconds of the last back press that found no WebView history. Since it starts
     * at 0, the first such press always shows the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the second press. A press at 1000 sets mBackPressed to 1000; a
     * press at 1300 exits since 1500 > 1300; a press at 1600 only shows the toast again.
     */
    private val TIME_INTERVAL = 500
    private lateinit var analytics: FirebaseAnalytics
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bindingMpoplay = FragmentMenu09Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // Transparent, so the fragment background shows until the page paints its own.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        // With loadWithOverviewMode, the page lays out at its viewport width and opens zoomed out
        // to fit the screen.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // The callback runs after the request ends. It returns at once when the fragment is no
        // longer added, because the steps below need the activity and the binding.
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Success -> {
                        // Get api
                        val data = result.get().obj().getJSONObject("data")
                        // Each getJSONObject or getJSONArray throws JSONException when its key is
                        // missing, which stops the rest of this setup.
                        val proxy_ip = data.getJSONObject("proxy").get("ip")
                        val proxy_port = data.getJSONObject("proxy").get("port")
                        val proxy_username = data.getJSONObject("proxy").get("username")
                        val proxy_password = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progress_bar = data.getJSONObject("color").get("progress_bar")
                        val Refresh_button = data.getJSONObject("toast").get("refresh_button")
                        val Back_button = data.getJSONObject("toast").get("back_button")

                        // Firebase analytic
                        val subMenu = menu.getJSONObject(1).get("sub_menu")
                        // Index 1 of the top-level menu and index 8 of its inner menu pick one
                        // item; the same item later gives the proxy flag and, in getData, the URL.
                        val itemName = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(8).get("name")
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }

                        // Refresh button
                        val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            Toast(requireActivity()).showCustomToast(Refresh_button.toString(), requireActivity())
                            refreshButton.clearAnimation()
                            // The pivot is the button's centre; integer division means a 97 px
                            // wide button pivots at 48.
                            val rotate = RotateAnimation(
                                0F,
                                360F,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotate.fillAfter = true
                            // repeatCount 2 gives three turns of 1000 ms each, about 3 seconds;
                            // fillAfter keeps the end state.
                            rotate.repeatCount = 2
                            rotate.duration = 1000
                            refreshButton.startAnimation(rotate)
                        }

                        // Progress color
                        bindingMpoplay.progressBar.indeterminateDrawable
                            .colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor(progress_bar.toString()),
                            BlendModeCompat.SRC_IN
                    )

                        // Back event
                        webView.requestFocus()
                        // Only ACTION_UP is handled, so one press counts once; ACTION_DOWN of back
                        // is still consumed by the final check.
                        webView.setOnKeyListener { _, keyCode: Int, event: KeyEvent ->

                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.action == KeyEvent.ACTION_UP) {
                                    // With history, back only steps the page back and leaves
                                    // mBackPressed unchanged.
                                    if(webView.canGoBack()) {
                                        webView.goBack()
                                    } else {
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // Starts MainActivity with CLEAR_TOP, which clears any
                                        // activities above an existing MainActivity in the task,
                                        // passes LOGOUT as true, and then finishes the host
                                        // activity.
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    }
                                        else {
                                            Toast(requireActivity()).showCustomToast(Back_button.toString(), requireActivity())
                                        }
                                    // Set after the toast, so the next no-history press is timed
                                    // from this one.
                                    mBackPressed =System.currentTimeMillis()
                                    }
                                }
                                // Every back event ends here, so the WebView never handles back
                                // itself.
                                return@setOnKeyListener true
                            }
                            // Every other key is passed on, so the WebView sees it.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // Proxy
                        if (menu.getJSONObject(1).getJSONArray("menu").getJSONObject(8).get("proxy") == true) {
                            // Only a JSON boolean true turns the proxy on; a string "true"
                            // compares unequal and clears any override instead.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxy_ip:$proxy_port")
                                .addDirect()
                                .build()

                            // A proxy override applies to all WebViews in the app process, not
                            // only this one.
                            ProxyController.getInstance().setProxyOverride(proxyConfig,
                                {
                                    // executor that never runs the listener
                                },
                                {
                                })
                        } else {
                            ProxyController.getInstance().clearProxyOverride(
                                {
                                    // executor that never runs the listener
                                },
                                {
                                })
                        }
                        // OnViewCreatedWebViewClient sends the proxy credentials only for
                        // challenges from this host.
                        webView.webViewClient = OnViewCreatedWebViewClient(proxy_username, proxy_password, this).apply {
                            proxyHost = proxy_ip.toString()
                        }
                        webView.webChromeClient = OnViewCreatedWebChromeClient(this, (context as MainActivity).findViewById(R.id.toolbar))
                        // getData runs after both clients are attached, so its page load goes
                        // through them; on Failure, nothing is loaded.
                        getData()
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }
    /**
     * Fetches the same config again with the same headers and loads the url of the item at indices
     * 1 and 8. A missing key throws JSONException here too.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, _, result ->
                when (result) {
                    is Result.Success -> {
                        // Get api
                        val data = result.get().obj().getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        val url = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(8).get("url")

                        // Clearing history first leaves the new page with no back entry, so the
                        // first back press goes to the double-press exit check.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }
}
