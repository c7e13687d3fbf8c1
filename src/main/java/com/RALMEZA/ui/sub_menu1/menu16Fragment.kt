/*
 * Shows one menu entry's web page in a WebView, set up from a remote JSON settings response.
 * onCreateView inflates the binding that every later step reads. onViewCreated sets WebView
 * options, then fetches the settings with a bearer token and branch and currency headers. On
 * success it wires analytics, the refresh button, the progress bar tint, back-key handling, the
 * proxy override and both WebView clients, and only then calls getData, which fetches the same
 * settings again and loads the entry's URL.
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
import com.RALMEZA.qwerty.databinding.FragmentMenu16Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

/**
 * Keeps the view binding and the last back-press time; everything else is attached inside the
 * network callback, so it is bound to the values of that one response.
 */
@Suppress("NAME_SHADOWING")
class menu16Fragment : Fragment() {

    // ภาษา firebase
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Assigned in onCreateView; both network callbacks reach the WebView, progress bar and
     * custom-view container through it, so reading it before inflation throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bindingMpoplay: FragmentMenu16Binding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu16Binding.inflate(inflater, container, false)
        // Two separate requests go to the same endpoint: the one in onViewCreated sets up the
        // colours, toasts, proxy and clients, then starts getData's, which loads the page URL.
        return bindingMpoplay.root
    }

    /**
     * Runs after onCreateView, so the binding is ready; WebView settings are applied at once, but
     * every listener and client waits for the settings response.
     */
    @Suppress("UNREACHABLE_CODE")
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // ภาษา firebase
        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView

        // เปิดใช้งาน JavaScript ใน WebView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // With a transparent background, whatever lies behind the WebView shows through until the
        // page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        //ดึงที่อยู่เว็ปไซค์ จากมือถือผ่าน api
        API.url
            .httpGet()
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
                // The isAdded guard above stops the context casts and requireActivity calls below
                // from running once the fragment has been detached before the response arrives.
                when (result) {
                    is Result.Success -> {

                        // ดึง เมนู ทั้งหมดออกมา
                        val resultObj = result.get().obj()

                        // ข้อมูลทั้งหมดที่ ดึง ออกมาจาก API
                        val data = resultObj.getJSONObject("data")

                        // ______________________ดึงค่าฝั่ง API && Proxy เข้าได้ | เอาไว้ใช้ ภายหลัง
                        val ip = data.getJSONObject("proxy")["ip"]
                        val port = data.getJSONObject("proxy")["port"]
                        val username = data.getJSONObject("proxy")["username"]
                        val password = data.getJSONObject("proxy")["password"]

                        // ดึงฝั่ง API สี โปรเกรสบาร์ เอาไว้ใช้
                        val progress_bar = data.getJSONObject("color")["progress_bar"]

                        //ดึงฝั่ง API ข้อความ Toast
                        val refresh_button = data.getJSONObject("toast")["refresh_button"]
                        val back_button = data.getJSONObject("toast")["back_button"]

                        // Each lookup uses JSONObject get, which throws JSONException when a key
                        // is missing. The entry is addressed by fixed positions 2 and then 5, the
                        // same pair that getData and the proxy check use.
                        val jsonArray = data.getJSONArray("menu")

                        // content_type
                        val content_type = jsonArray.getJSONObject(2)["sub_menu"]
                        // item_name
                        val item_name = jsonArray
                            .getJSONObject(2)
                            .getJSONArray("menu")
                            .getJSONObject(5)["name"]

                        // เรียก firebase
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            // toString turns any JSON value, a number included, into the string
                            // that the analytics parameter takes.
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, content_type.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, item_name.toString())
                        }

                        //  _____เมนูรีสตาด______
                        val refreshButton = (context as MainActivity).findViewById<View>(R.id.refreshButton)

                        // สร้าง Listener สำหรับปุ่ม-----------------------------
                        refreshButton.setOnClickListener {
                            // โหลดหน้าเว็บใหม่
                            webView.reload()
                            // The refresh text comes from the response's toast object, captured
                            // when the listener is built.
                            val toast = Toast(requireActivity())
                            showCustomToast(toast, refresh_button.toString(), requireActivity())
                            // Clearing first restarts the spin when the button is tapped again
                            // mid-rotation.
                            refreshButton.clearAnimation()
                            // หมุนปุ่มรีสตาร์ท
                            val rotate = RotateAnimation(
                                0f, 360f,
                                (refreshButton.width/2).toFloat(),
                                (refreshButton.height/2).toFloat()
                            )
                            rotate.fillAfter = true
                            // One run plus two repeats gives three turns of 1000 ms each, about
                            // three seconds; fillAfter holds the final 360 degree angle, which
                            // looks like the start.
                            rotate.repeatCount = 2
                            rotate.duration = 1000

                            refreshButton.startAnimation(rotate)
                        }

                        // ดึง สี โปรเกรสบาร์ ไม่ไปใส่ ไว้ในเพจ
                        bindingMpoplay.progressBar.indeterminateDrawable
                            .colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor(progress_bar.toString()),
                                BlendModeCompat.SRC_IN
                            )

                        // The WebView needs focus for the key listener below to receive the
                        // hardware back key.
                        webView.requestFocus()
                        // ตรวจสอบว่ามีการเรียก onKey หรือไม่
                        webView.setOnKeyListener(View.OnKeyListener { _, i, keyEvent ->
                            if (i == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                                // Page history comes first: while the WebView can go back, back
                                // moves within the site and the key is consumed.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@OnKeyListener true
                                } else {
                                    // Double-press test, using the timestamp stored at the end of
                                    // the previous press; see mBackPressed for a worked case.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP brings an existing MainActivity to the front
                                        // and finishes the activities above it; the LOGOUT extra
                                        // is there for that activity to read.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    } else {
                                        //ดึงฝั่ง API ข้อความ Toast
                                        val toast = Toast(requireActivity())
                                        showCustomToast(toast, back_button.toString(), requireActivity())
                                    }
                                    // Reached only from the toast branch, so this press starts the
                                    // next 500 ms window.
                                    mBackPressed = System.currentTimeMillis()
                                    return@OnKeyListener true
                                }
                            }
                            // The ACTION_DOWN of back is consumed here; every other key gets the
                            // WebView's default key handling.
                            i == KeyEvent.KEYCODE_BACK
                        })

                        // Proxy
                        if (jsonArray.getJSONObject(2).getJSONArray("menu").getJSONObject(5)["proxy"] == true) {
                            // Get the proxy server host and port
                            val proxyConfig: ProxyConfig =
                                ProxyConfig.Builder().addProxyRule("$ip:$port").addDirect().build()
                            // Set the proxy configuration on the WebView
                            ProxyController.getInstance()
                                .setProxyOverride(proxyConfig, { }) { }
                        } else {
                            // Clears any override an earlier entry set. In the true branch the
                            // rule sends traffic through ip:port, and addDirect adds a direct
                            // connection as a further rule.
                            ProxyController.getInstance().clearProxyOverride({ }) { }
                        }


                        // Handles proxy authentication and hands link schemes the WebView cannot
                        // show to other apps.
                        webView.webViewClient = object : WebViewClient() {

                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // ใส่ชื่อผู้ใช้และรหัสผ่านของ Proxy ที่คุณได้รับ เฉพาะเมื่อคำขอมาจาก Proxy
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    // Only a challenge whose host matches the proxy ip, ignoring
                                    // case, gets the stored proxy credentials; any other host
                                    // falls back to the default handling.
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            // For example, tel: or mailto: links and any URL containing facebook,
                            // such as a profile page link, go to an ACTION_VIEW intent; a plain
                            // https page returns false and loads here.
                            @Suppress("DEPRECATION")
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // Check if the URL is a whatsapp:, line:, mailto:, tel: or tg: link, or contains "facebook"
                                if (request!!.url.toString().startsWith("whatsapp:")
                                    || request.url.toString().contains("facebook")
                                    || request.url.toString().startsWith("line:")
                                    || request.url.toString().startsWith("mailto:")
                                    ||request.url.toString().startsWith("tel:")
                                    ||request.url.toString().startsWith("tg:")
                                ) {
                                    // if found, set the Intent action to view and pass the URL as the data
                                    // ถ้าเจอให้ โหลด URL
                                    val url = request.url.toString()
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)

                                    // ดึงระบบ  URL ดำเนินการ
                                    try {
                                        // Returning true stops the WebView from also trying to
                                        // load a URL another app has taken.
                                        startActivity(intent)
                                        return true
                                    } catch (e: ActivityNotFoundException) {
                                        // No app takes the URL, so the WebView loads it below.
                                    }
                                }

                                // ให้ WebView จัดการ URL นั้น ๆ เอง
                                return false
                            }

                        }

                        // Customview
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        // Fullscreen content from the page arrives through these callbacks; the
                        // toolbar is hidden while the custom view is shown and restored when it
                        // closes.
                        webView.webChromeClient = object : WebChromeClient() {

                            override fun onShowCustomView(
                                view: View?, callback: CustomViewCallback?
                            ) {
                                // The base call runs first, then the view WebView supplies is
                                // placed in the container.
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            @SuppressLint("SourceLockedOrientationActivity")
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Emptying the container means the next onShowCustomView starts
                                // with no leftover view.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last, so the clients, key listener and proxy setting are in place
                        // before the first page starts loading.
                        getData()
                    }
                    is Result.Failure -> {
                        // Without the config the page stays empty.
                    }
                }
            }
    }

    // โหลด URL ของเมนูจาก API
    private fun getData() {
        // Sends the same authenticated request as onViewCreated, but reads only the entry's url
        // field and loads it.
        API.url
            .httpGet()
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
                    is Result.Success -> {

                        // ดึง เมนู ทั้งหมดออกมา
                        val resultObj = result.get().obj()

                        // ข้อมูลทั้งหมดที่ ดึง ออกมาจาก API
                        val data = resultObj.getJSONObject("data")

                        // ดึง URL ของเมนูจาก API
                        val url = data.getJSONArray("menu")
                            .getJSONObject(2).getJSONArray("menu")
                            .getJSONObject(5)
                            .get("url")
                        // คลิ๊กยังไงจะ ไม่ load หน้าเก่า
                        bindingMpoplay.webView.clearHistory()
                        // History is cleared before loading, so the key listener's canGoBack
                        // starts from this page rather than from pages shown before it.
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> {
                        // Failure handling is the same as in onViewCreated.
                    }
                }
            }
    }

    /**
     * Time of the last back press that showed the exit toast, 0 until then. A first press at
     * 10,000 ms stores 10,000; a second at 10,300 finds 10,500 > 10,300 and restarts the activity,
     * while one at 10,600 shows the toast again.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 500 // Time in milliseconds for double-tap interval
}
