/*
 * Shows a WebView whose page, proxy, progress colour and toast texts all come from a JSON config
 * fetched from API.url with a bearer token and branchId/currencyId headers. onViewCreated sets up
 * the WebView and then fetches the config. On success it wires the toolbar refresh button,
 * back-key handling, proxy override, HTTP auth and fullscreen video. Only then does it call
 * getData, which fetches the same config again and loads the page URL. Every value is read from
 * entry 1 of the top-level menu array and entry 1 of its nested menu.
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
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import com.RALMEZA.API
import com.RALMEZA.MainActivity
import com.RALMEZA.R
import com.RALMEZA.showCustomToast
import com.RALMEZA.qwerty.databinding.FragmentMenu02Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu02Fragment : Fragment() {

    private lateinit var analytics: FirebaseAnalytics

    lateinit var bindingMpoplay: FragmentMenu02Binding
    /**
     * Time of the last back press made when the WebView had no history, compared against
     * TIME_INTERVAL to spot a double press; starting at zero means the first press only shows the
     * toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Double-press window in milliseconds: a second back press within 500 ms of the first leaves
     * the screen.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        // The binding is kept in a field because the callbacks below read webView, progressBar and
        // customView long after this method returns; attachToRoot is false because the fragment
        // manager adds the root itself.
        bindingMpoplay = FragmentMenu02Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        val myWebView = bindingMpoplay.webView
        val myWebSettings = myWebView.getSettings()
        myWebSettings.javaScriptEnabled = true
        myWebSettings.setSupportZoom(false)
        myWebSettings.domStorageEnabled = true
        // A transparent background lets the fragment's layout show through until the page paints.
        myWebView.setBackgroundColor(Color.TRANSPARENT)
        myWebSettings.setAllowFileAccess(true)
        myWebSettings.allowContentAccess = true
        myWebSettings.useWideViewPort = true
        myWebSettings.loadWithOverviewMode = true
        myWebSettings.setLoadsImagesAutomatically(true)

        "${API.url}".httpGet()
            .authentication().bearer("${API.token}")
            .header(
                mapOf("branchId" to "${API.branchId}",
                    "currencyId" to "${API.currencyId}"
                )
            )
            .responseJson { _, _, result ->
                if (!isAdded) return@responseJson
                when (result) {
                    is Result.Success -> {
                        //Get ip,port,user,pass จาก data.proxy
                        val data = result.get().obj().getJSONObject("data")
                        // get returns Any, so the proxy values become strings only through the
                        // templates below; a missing key throws JSONException inside this
                        // callback.
                        val ip = data.getJSONObject("proxy").get("ip")
                        val port    = data.getJSONObject("proxy").get("port")
                        val user    = data.getJSONObject("proxy").get("username")
                        val pass    = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBarColor = data.getJSONObject("color").get("progress_bar")
                        val refreshToast = data.getJSONObject("toast").get("refresh_button")
                        val backToast = data.getJSONObject("toast").get("back_button")
                        val subMenu = menu.getJSONObject(1).get("sub_menu")
                        val itemName = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(1).get("name")
                        val bundle = bundleOf(
                            FirebaseAnalytics.Param.CONTENT_TYPE to subMenu.toString(),
                            FirebaseAnalytics.Param.ITEM_NAME to itemName.toString()
                        )
                        // Logs a SELECT_ITEM event each time the view is created and the config
                        // arrives.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

                        //เรียก unit Frame toolbar
                        val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        // Setting the listener replaces any earlier one on this toolbar button, so
                        // a tap reloads this fragment's WebView.
                        refreshButton.setOnClickListener{
                            myWebView.reload()
                            val toast: Toast = Toast(requireActivity())
                            showCustomToast(toast, refreshToast.toString(), requireActivity())
                            // Stopping a spin that is still running lets rapid taps restart the
                            // rotation from 0 degrees.
                            refreshButton.clearAnimation()
                            // The pivot is half the width and height, e.g. (24, 24) on a 48×48
                            // button, so it spins around its centre.
                            val animation = RotateAnimation(
                                0f, 360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat())
                            animation.setFillAfter(true)
                            // Two repeats plus the first run give three turns of 1000 ms each,
                            // three seconds in all; fillAfter keeps the last frame.
                            animation.setRepeatCount(2)
                            animation.setDuration(1000)
                            refreshButton.startAnimation(animation)
                        }

                        //Loading Set Color
                        val mProgressColor = bindingMpoplay.progressBar.indeterminateDrawable
                        // SRC_IN keeps the spinner's shape and alpha but paints it in the config
                        // colour; parseColor throws IllegalArgumentException for strings it cannot
                        // parse, such as ones without a leading #.
                        mProgressColor.colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(Color.parseColor(progressBarColor.toString()), BlendModeCompat.SRC_IN)

                        // The WebView must hold focus for its key listener to receive the back
                        // key.
                        myWebView.requestFocus()
                        myWebView.setOnKeyListener{_, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if(myWebView.canGoBack()) {
                                    myWebView.goBack()
                                    return@setOnKeyListener true
                                } else {
                                    // Example: a press at t=1000 shows the toast and sets
                                    // mBackPressed to 1000. A press at t=1300 passes 1000+500 >
                                    // 1300 and restarts MainActivity. A press at t=1600 would
                                    // instead toast again and reset the timestamp.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP brings an existing MainActivity forward with
                                        // the LOGOUT extra and closes the activities above it; the
                                        // current activity is then finished.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        val toast: Toast = Toast(requireActivity())
                                        showCustomToast(toast, backToast.toString(), requireActivity())
                                    }
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // The other back events are consumed too; every other key goes on to
                            // the WebView's default handling.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // Comparing with true means only a JSON boolean true turns the proxy on; a
                        // string "true" or any other value clears it.
                        if (menu.getJSONObject(1).getJSONArray("menu").getJSONObject(1).get("proxy") == true) {
                            //Proxy config
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()
                            // ProxyController applies the override to every WebView in the app
                            // process. Both lambdas are empty, so nothing runs once the change
                            // takes effect.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            //Clear Proxy
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }

                        myWebView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials are sent only when the challenging host equals the
                                // proxy IP text. Any other host gets the default handling, which
                                // cancels the request.
                                if (host == "$ip") {
                                    handler.proceed("$user",
                                        "$pass"
                                    )
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?)
                            : Boolean {
                                // The !! throws if the platform passes a null request.
                                val url = request!!.url.toString()
                                // These schemes are handed to other apps. "facebook" is matched
                                // anywhere in the URL, so https links containing it are handed off
                                // too.
                                if (url.startsWith("whatsapp:") || url.contains("facebook")
                                    || url.startsWith("line:") || url.startsWith("mailto:")
                                    || url.startsWith("tel:") || url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try {
                                        startActivity(intent)
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                        // No installed app handles it, so it loads in place.
                                    }
                                }
                                // Returning false lets the WebView load the URL itself.
                                return false
                            }
                        }

                        //onFullScreenView
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        myWebView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: WebChromeClient.CustomViewCallback?
                            ) {
                                // The fullscreen view is added to customView and the toolbar
                                // hidden. onHideCustomView removes it and makes customView
                                // invisible again.
                                super.onShowCustomView(view, callback)
                                // Showing the container and hiding the toolbar lets the video fill
                                // the screen.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                // add the video view to the parent layout
                                bindingMpoplay.customView.addView(view)
                            }

                            //onHideFullScreenView
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing all views empties the container, so the next
                                // onShowCustomView starts with a clean container.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // getData runs only after the clients and proxy are set, so the first page
                        // load already goes through them.
                        getData()
                    }
                    is Result.Failure -> {} // Without the config the page stays empty.
                }
            }
    }
    /**
     * Fetches the same config again with the same headers and loads the URL of the same menu entry
     * into the WebView.
     */
    private fun getData() {
        "${API.url}".httpGet()
            .authentication().bearer("${API.token}")
            .header(
                mapOf("branchId" to "${API.branchId}",
                    "currencyId" to "${API.currencyId}"
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        // get returns Any, and the template turns it into a string; a JSON null
                        // would become the text "null".
                        val url = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(1).get("url")
                        val myWebView = bindingMpoplay.webView
                        // Clearing history before the load leaves the new page as the first entry.
                        // canGoBack then stays false there, and the back key goes to the
                        // double-press logic.
                        myWebView.clearHistory()
                        myWebView.loadUrl("${url}")
                    }
                    is Result.Failure -> {} // Without the config the page stays empty.
                }
            }
    }

}
