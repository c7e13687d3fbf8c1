/*
 * Shows a web page in a WebView, with its address and look taken from a remote JSON config fetched
 * with a bearer token and branch and currency headers. onViewCreated fetches the config once to
 * set up analytics, the refresh button, the progress bar tint, back-key handling, a proxy choice
 * and the WebView clients. It then calls getData, which fetches the config again and loads one of
 * its listed URLs at random. A file request from the page is stored as a callback and opens an
 * image chooser, and onActivityResult answers that callback and clears it.
 */
package com.RALMEZA.ui.slot

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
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
import com.RALMEZA.qwerty.databinding.FragmentSlotBinding
import com.RALMEZA.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import java.util.Random

class slotFragment() : Fragment(){
    private lateinit var bindingMpoplay : FragmentSlotBinding
    private lateinit var analytics : FirebaseAnalytics
    /**
     * Time in milliseconds of the last back press that showed the toast; TIME_INTERVAL is the
     * window in which a second press is passed on to the activity.
     */
    private  var mBackPressed = 0L
    private val TIME_INTERVAL = 500
    private val INPUT_FILE_REQUEST_CODE = 1
    /**
     * Read only in onActivityResult, as the result when the chooser returns OK with no intent.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * Holds the WebView's pending file callback from onShowFileChooser until onActivityResult
     * answers it; it is reset to null so each callback gets one answer.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private var webviewstate:Bundle? =null

    override fun onPause() {
        super.onPause()
        // A non-null webviewstate makes the next onCreateView skip inflating, so the old binding
        // and the page loaded in its WebView are kept.
        webviewstate= Bundle()
    }
    @SuppressLint("SuspiciousIndentation")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
            // Only the first creation inflates; later calls return the same root view.
            if( webviewstate==null){
                bindingMpoplay = FragmentSlotBinding.inflate(inflater, container, false)
            }
            return bindingMpoplay.root
    }



    @SuppressLint("SetJavaScriptEnabled", "CheckResult", "LogNotTimber")
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
       analytics = Firebase.analytics
        // Prefixes the existing user agent rather than replacing it.
        bindingMpoplay.webView.settings.userAgentString = "ANDROID_MOBILE_USER_AGENT "+ bindingMpoplay.webView.settings.userAgentString
        val webSettings = bindingMpoplay.webView.settings
        bindingMpoplay.webView.settings.javaScriptEnabled =true
        bindingMpoplay.webView.settings.setSupportZoom(false)
        bindingMpoplay.webView.settings.domStorageEnabled =true
        bindingMpoplay.webView.setBackgroundColor(Color.TRANSPARENT);
        // The WebView never serves pages from its cache, so each load goes to the network.
        bindingMpoplay.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.loadsImagesAutomatically = true
        // Fetches the config; the callback returns early if the fragment is no longer attached,
        // since later steps need requireActivity and the binding.
        API.url.httpGet().authentication().bearer(API.token).header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { _, _, result ->
            if (!isAdded) return@responseJson
            when (result) {
                is Result.Success -> {
                    // getJSONObject and getJSONArray throw if a key is missing, so every key read
                    // here must be present in the response.
                    val data = result.get().obj().getJSONObject("data")
                    val proxyIP = data.getJSONObject("proxy").get("ip")
                    val proxyPORT = data.getJSONObject("proxy").get("port")
                    val proxyUSER = data.getJSONObject("proxy").get("username")
                    val proxyPASS = data.getJSONObject("proxy").get("password")
                    val menu = data.getJSONArray("menu")
                    val progressBar = data.getJSONObject("color").get("progress_bar")
                    val back_button = data.getJSONObject("toast").get("back_button")
                    val refreshButton = data.getJSONObject("toast").get("refresh_button")

                    // The first entry of the first menu's nested menu is the one used for the
                    // analytics name, the proxy flag and, in getData, the URL list.
                    val slotName = menu.getJSONObject(0).getJSONArray("menu").getJSONObject(0).get("name")
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, slotName.toString())
                        param(FirebaseAnalytics.Param.ITEM_NAME, slotName.toString())
                    }
                    // The refresh button is in the activity's layout, so the host must be
                    // MainActivity or this cast fails.
                    val refreshView = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                    refreshView.setOnClickListener{
                        getData()
                        Toast(requireActivity()).showCustomToast(refreshButton.toString(),requireActivity())
                        refreshView.clearAnimation()
                        // Pivots on the button's centre; with repeatCount 2 it turns three times
                        // at 1000 ms each, 3 s in all, and fillAfter keeps its end position.
                        val rotate = RotateAnimation(0f, 360f, (refreshView.width / 2).toFloat(), (refreshView.height / 2).toFloat())
                        rotate.fillAfter = true
                        rotate.repeatCount = 2
                        rotate.duration = 1000
                        refreshView.startAnimation(rotate)
                    }
                    // Tints the spinner with the config's colour string, such as "#FF0000";
                    // Color.parseColor throws on a string it cannot read.
                    bindingMpoplay.progressBar.indeterminateDrawable
                        .setColorFilter(
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(progressBar.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        )


                    bindingMpoplay.webView.requestFocus()

                 bindingMpoplay.webView.setOnKeyListener(object : View.OnKeyListener {

                        override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                            // Acting only on ACTION_UP handles each press once rather than on both
                            // down and up.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (bindingMpoplay.webView.canGoBack() ) {
                                    bindingMpoplay.webView.goBack()
                                    return true
                                }else{
                                    // With the last toast at t=10000, a press at 10300 gives 10500
                                    // > 10300, so false passes the back press on; a press at 10600
                                    // shows the toast again and resets the time.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        return false
                                    } else {
                                        Toast(requireActivity()).showCustomToast(back_button.toString(),requireActivity())
                                    }
                                    mBackPressed = System.currentTimeMillis()
                                    return true
                                }
                            }
                            return false
                        }
                    })

 //                     true proxy false non proxy
                    if(menu.getJSONObject(0).getJSONArray("menu").getJSONObject(0).get("proxy")==true){
                        // When the menu entry's proxy flag is true, WebView traffic goes through
                        // ip:port, and addDirect lets connections go direct when the proxy cannot
                        // be used.
                        val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                            .addProxyRule("$proxyIP:$proxyPORT")
                            .addDirect()
                            .build()

                        val proxyController: ProxyController = ProxyController.getInstance()
                        // ProxyController applies the override to the app's WebViews, not only
                        // this one.
                        proxyController.setProxyOverride(proxyConfig, {}, {})
                    }else{
                        // The flag being anything but true removes an override set earlier.
                        ProxyController.getInstance().clearProxyOverride({},{})
                    }



                    bindingMpoplay.webView.webViewClient= object : WebViewClient() {
                        // Answers an HTTP auth challenge with the config's proxy user and password
                        // only when the host equals the proxy IP, ignoring case.
                        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm:String) {
                            if (host.equals(proxyIP.toString(), ignoreCase = true)) {
                                handler.proceed("$proxyUSER", "$proxyPASS")
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val url = request!!.url.toString()
                            // "facebook" is matched anywhere in the URL, so ordinary https pages
                            // containing it also go out as an intent.
                            return if (url.startsWith("whatsapp:") || url.contains("facebook") ||  url.startsWith("line:")  || url.startsWith("mailto:") || url.startsWith("tel:") ||url.startsWith("tg:")) {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    this.data = Uri.parse(url)
                                }
                                try {
                                    startActivity(intent)
                                    // Return true means we handled the URL
                                    true
                                } catch (e: ActivityNotFoundException) {
                                    // No installed app handles the URL, so the WebView gets it
                                    false
                                }
                            } else {
                                // Return false means we didn't handle the URL, so let the WebView handle it
                                false}
                        }
                        // A timed-out load calls getData, which fetches the config again and loads
                        // a new random URL.
                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            if(error!!.description == "net::ERR_CONNECTION_TIMED_OUT"){
                                getData()
                            }
                            Log.d("testing_error",error.description.toString())
                            super.onReceivedError(view, request, error)
                        }
                    }

                    bindingMpoplay.webView.webChromeClient = object : WebChromeClient() {
                        @SuppressLint("UseRequireInsteadOfGet")
                        override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: FileChooserParams?
                        ): Boolean {
                            // Returning true tells the WebView this callback will be answered
                            // later.
                            mFilePathCallback = filePathCallback
                            openImageChooserActivity()
                            return true
                        }

                    }
                    // A view kept from before onPause already shows its page.
                    if (bindingMpoplay.webView.url == null) getData()
                }
                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }

        }


    }
    /**
     * Fetches the config again rather than reusing the one from onViewCreated, so each call sees
     * the current URL list.
     */
    fun getData() {
        API.url.httpGet().authentication().bearer(API.token).header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val data = result.get().obj().getJSONObject("data")
                    val urlGame = data.getJSONArray("menu").getJSONObject(0).getJSONArray("menu").getJSONObject(0).getJSONArray("url")
                    // For a list of three URLs nextInt(3) picks index 0, 1 or 2; an empty list
                    // throws, since nextInt needs a positive bound.
                    val num = Random().nextInt(urlGame.length())
                    val randomUrl = urlGame.getString(num)
                    Log.d("testing_url_slot",randomUrl.toString())
                    // Clears the back history before the new page loads, so the back key stays
                    // within the newly chosen URL's pages.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl(randomUrl)
                }
                is Result.Failure -> {
                    // Without the config the page stays empty.
                }
            }
        }
    }


    /**
     * Asks for one openable image; the request code is what onActivityResult checks to know the
     * result belongs to the page.
     */
    fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(
            Intent.createChooser(i, "Image Chooser"),
            INPUT_FILE_REQUEST_CODE
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results for other requests, or when no page callback is waiting, go to the default
        // handling.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent)
            return
        }
        // Stays null when the user cancels or nothing comes back, which tells the WebView that no
        // file was chosen.
        var results: Array<Uri>? = null

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                // Without intent data, fall back to the camera photo path if one was set
                if (mCameraPhotoPath != null) {
                    results = arrayOf(Uri.parse(mCameraPhotoPath))
                }
            } else {
                val dataString = intent.dataString
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
        }
        // The callback must be answered even with null, and is then cleared so a stale one is
        // never reused.
        mFilePathCallback!!.onReceiveValue(results)
        mFilePathCallback = null
    }








}
