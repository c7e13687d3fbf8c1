/*
 * Checks each page MainActivity shows: the slot start page and menu01 to menu30 opened from the
 * drawer. eachPage launches the app once, opens the pages in order and waits for each to load its
 * URL and record a new proxy override before running a check. The tests drive each page's WebView
 * clients by hand: proxy auth, link handling, key handling, toasts, fullscreen video, the file
 * chooser and error reloads. They use ApiServer's request log and its delayMillis to observe
 * request ordering. restore() resets the delay and the served data after every test.
 */
package com.RALMEZA

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import host.ApiServer
import host.ShadowProxyController
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val config = AppHost.config()
    /**
     * The slot entry lists several URLs, and its page must load one of them.
     */
    private val slotUrls = config.getJSONArray("menu").getJSONObject(0).getJSONArray("menu").getJSONObject(0).getJSONArray("url")
        .let { urls -> (0 until urls.length()).map { urls.getString(it) } }

    /** The config entry a page shows: slot is menu[0].menu[0], menuNN is menu[G+1].menu[(NN-1) mod 10]. */
    private fun entry(page: String): JSONObject =
        if (page == "slot") config.getJSONArray("menu").getJSONObject(0).getJSONArray("menu").getJSONObject(0)
        else page.removePrefix("menu").toInt().let { n ->
            config.getJSONArray("menu").getJSONObject((n - 1) / 10 + 1).getJSONArray("menu").getJSONObject((n - 1) % 10)
        }

    /**
     * Pairs a page's name with the WebView it shows.
     */
    private class Page(val name: String, val webView: WebView)

    @After
    fun restore() {
        ApiServer.delayMillis = 0
        AppHost.serve()
    }

    /** Launches the app, then runs [check] on the start page and on menu01..menu30 opened from the drawer. */
    private fun eachPage(check: (MainActivity, Page) -> Unit) {
        // Each page that finishes its setup adds one override entry, null when it uses no proxy.
        // Counting entries is how eachPage tells that a page is ready.
        var proxyCalls = ShadowProxyController.overrides.size
        val main = AppHost.launch()
        for (name in listOf("slot") + (1..30).map { "menu%02d".format(it) }) {
            // The slot page is already shown after launch, while menu pages are opened through the
            // drawer. Both end in the R.id.webView view.
            val webView = if (name == "slot") main.findViewById(R.id.webView)
            else AppHost.open(main, main.id(name))
            AppHost.idleUntil("$name to load and set up") {
                shadowOf(webView).lastLoadedUrl != null && ShadowProxyController.overrides.size > proxyCalls
            }
            check(main, Page(name, webView))
            // Taken after the check, so the next page's wait needs an override newer than any seen
            // so far.
            proxyCalls = ShadowProxyController.overrides.size
        }
    }

    private fun toastAfter(action: () -> Unit): Toast {
        // Identity rather than text is compared, so a second toast with the same text still counts
        // as new.
        val before = ShadowToast.getLatestToast()
        action()
        AppHost.idleUntil("the custom toast") { ShadowToast.getLatestToast() !== before }
        return ShadowToast.getLatestToast()
    }

    private fun assertCustomToast(text: String, toast: Toast) {
        // The toast must use the custom layout: a toast_text label in the toast_text colour, on a
        // parent with the toast_background colour.
        val label = toast.view!!.findViewById<TextView>(R.id.toast_text)
        assertEquals(text, label.text.toString())
        assertEquals(Color.parseColor(config.getJSONObject("color").getString("toast_text")), label.currentTextColor)
        assertEquals(Color.parseColor(config.getJSONObject("color").getString("toast_background")),
            (toast.view!!.findViewById<View>(R.id.button_click_parent).background as ColorDrawable).color)
    }

    private fun key(view: View, code: Int, action: Int): Boolean {
        // Reaches the key listener the app set, through View's private
        // mListenerInfo.mOnKeyListener fields, and calls it directly. The result is whether the
        // listener consumed the key. The cast fails if no listener is set.
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(view)
        val listener = info.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(info) as View.OnKeyListener
        return listener.onKey(view, code, KeyEvent(action, code))
    }

    private fun back(view: View) = key(view, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)

    /**
     * A main-frame GET with a user gesture, enough for shouldOverrideUrlLoading and
     * onReceivedError.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records the answer instead of acting on it: credentials on proceed, a flag on cancel.
     */
    private class AuthHandler : HttpAuthHandler() {
        var credentials: List<String>? = null
        var cancelled = false
        override fun proceed(username: String, password: String) {
            credentials = listOf(username, password)
        }
        override fun cancel() {
            cancelled = true
        }
    }

    @Test
    fun `every drawer destination loads its entry's URL`() {
        eachPage { _, page ->
            val url = shadowOf(page.webView).lastLoadedUrl
            if (page.name == "slot") assertTrue(url, url in slotUrls)
            else assertEquals(page.name, entry(page.name).getString("url"), url)
        }
    }

    @Test
    fun `each page sets its proxy from its entry and answers the proxy's auth request`() {
        val proxy = config.getJSONObject("proxy")
        eachPage { _, page ->
            val override = ShadowProxyController.overrides.last()
            val client = shadowOf(page.webView).webViewClient
            val other = AuthHandler()
            // An auth request from a host other than the proxy must be cancelled without giving
            // any credentials.
            client.onReceivedHttpAuthRequest(page.webView, other, "example.com", "site")
            assertTrue(page.name, other.cancelled && other.credentials == null)
            if (entry(page.name).getBoolean("proxy")) {
                assertEquals(page.name, listOf(proxy.getString("ip") + ":" + proxy.getString("port"), "direct://"),
                    override!!.proxyRules.map { it.url })
                val fromProxy = AuthHandler()
                // A request whose host is the proxy's ip gets the configured username and
                // password.
                client.onReceivedHttpAuthRequest(page.webView, fromProxy, proxy.getString("ip"), "proxy")
                assertEquals(page.name, listOf(proxy.getString("username"), proxy.getString("password")), fromProxy.credentials)
            } else {
                assertNull(page.name, override)
            }
        }
    }

    /** The requests the server has had once those sent with the first after [before] are in, with no callback run meanwhile. */
    private fun sentAfter(before: Int): Int {
        // Waits up to 5 s of real time. The looper is never run here, so no response callback can
        // send follow-up requests.
        val until = System.currentTimeMillis() + 5000
        while (ApiServer.requested.size == before && System.currentTimeMillis() < until) {
            Thread.sleep(10)
        }
        // A further 100 ms catches requests sent together with the first. For example, with before
        // = 0 and two requests arriving at once, the result is 2.
        Thread.sleep(100)
        return ApiServer.requested.size - before
    }

    @Test
    fun `each page asks for its URL only once its proxy and clients are set up`() {
        // A 200 ms server delay is longer than sentAfter's 100 ms settle time, so each count is
        // taken before any config answer comes back.
        ApiServer.delayMillis = 200
        AppHost.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity is built directly, without the splash, so the two startup requests are the
        // only ones sent.
        assertEquals("MainActivity's and the slot page's config", 2, sentAfter(0))
        AppHost.idleUntil("the slot page to load") { shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        for (name in (1..30).map { "menu%02d".format(it) }) {
            val before = ApiServer.requested.size
            val webView = AppHost.open(main, main.id(name))
            // Opening a page must send exactly its one config request before any answer arrives.
            assertEquals(name, 1, sentAfter(before))
            AppHost.idleUntil("$name to load") { shadowOf(webView).lastLoadedUrl != null }
            assertNotNull(name, shadowOf(webView).webViewClient)
        }
    }

    @Test
    fun `leaving pages before their config arrives leaves the app running`() {
        val main = AppHost.launch()
        // The delay is set after launch, so only the page requests are slowed. Each of the 30
        // pages is left while its config request is still pending.
        ApiServer.delayMillis = 200
        for (name in (1..30).map { "menu%02d".format(it) }) {
            AppHost.open(main, main.id(name))
        }
        // Lets the delayed answers arrive for pages already left. The test passes if handling them
        // throws nothing and the last page still loads.
        Thread.sleep(300)
        AppHost.idleUntil("the last page to load") { shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
    }

    @Test
    fun `a page whose config request fails stays empty`() {
        val main = AppHost.launch()
        // Served after launch, so only the page config requests get a 404.
        AppHost.serve(Files.createTempDirectory("none"))
        for (name in (1..30).map { "menu%02d".format(it) }) {
            val before = ApiServer.requested.size
            val webView = AppHost.open(main, main.id(name))
            var rounds = 0
            // Waits for the page's request, then for ten more looper rounds, before checking that
            // nothing was loaded.
            AppHost.idleUntil("$name's failed request") { ApiServer.requested.size > before && ++rounds > 10 }
            assertNull(name, shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun `refresh reloads the page and shows the refresh toast`() {
        val text = config.getJSONObject("toast").getString("refresh_button")
        eachPage { main, page ->
            val reloads = shadowOf(page.webView).reloadInvocations
            // Loading a blank page first lets the slot check see a slot URL being loaded again.
            page.webView.loadUrl("about:blank")
            assertCustomToast(text, toastAfter { main.findViewById<View>(R.id.refreshButton).performClick() })
            // The slot page refreshes by loading one of its URLs again; menu pages refresh by
            // calling reload() once.
            if (page.name == "slot") {
                AppHost.idleUntil("the slot page to load again") { shadowOf(page.webView).lastLoadedUrl in slotUrls }
            } else {
                assertEquals(page.name, reloads + 1, shadowOf(page.webView).reloadInvocations)
            }
        }
    }

    @Test
    fun `back goes back in history, then warns once, then leaves`() {
        val text = config.getJSONObject("toast").getString("back_button")
        eachPage { main, page ->
            shadowOf(page.webView).setCanGoBack(true)
            val goBacks = shadowOf(page.webView).goBackInvocations
            assertTrue(page.name, back(page.webView))
            assertEquals(page.name, goBacks + 1, shadowOf(page.webView).goBackInvocations)

            // With no history, the first BACK is consumed, shows the back toast and starts
            // nothing. This sets up the next BACK to leave.
            shadowOf(page.webView).setCanGoBack(false)
            var first = false
            assertCustomToast(text, toastAfter { first = back(page.webView) })
            assertTrue(page.name, first)
            assertNull(page.name, shadowOf(main).nextStartedActivity)

            // Keys other than a BACK key-up are not consumed.
            assertFalse(page.name, key(page.webView, KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN))
            assertFalse(page.name, key(page.webView, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP))

            // The second BACK with no history is not consumed. On the slot page nothing follows.
            // Menu pages restart MainActivity with LOGOUT and CLEAR_TOP and finish the current
            // one.
            assertFalse(page.name, back(page.webView))
            val restart = shadowOf(main).nextStartedActivity
            if (page.name == "slot") {
                assertNull(restart)
                assertFalse(main.isFinishing)
            } else {
                assertEquals(page.name, MainActivity::class.java.name, restart.component!!.className)
                assertTrue(page.name, restart.getBooleanExtra("LOGOUT", false))
                assertEquals(page.name, Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
                assertTrue(page.name, main.isFinishing)
                // Cleared so the next page's finishing check starts from false.
                shadowOf(main).resetIsFinishing()
            }
        }
    }

    @Test
    fun `messenger, mail, phone and social links go to other apps, web links and links no app takes stay`() {
        val links = listOf("whatsapp://send?text=hi", "tel:+6620000000", "mailto:help@example.com", "tg://resolve?domain=help",
            "https://www.facebook.com/help", "line://ti/p/help")
        eachPage { main, page ->
            val client = shadowOf(page.webView).webViewClient
            for (link in links) {
                // Each link is taken away from the WebView and started as ACTION_VIEW with the
                // same URI, the https facebook link included.
                assertTrue("${page.name} $link", client.shouldOverrideUrlLoading(page.webView, request(link)))
                val started = shadowOf(main).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals(Uri.parse(link), started.data)
            }
            for (web in listOf("http://127.0.0.1:8754/page/next", "https://example.com/online/guideline")) {
                // Plain web links stay in the WebView and start nothing.
                assertFalse("${page.name} $web", client.shouldOverrideUrlLoading(page.webView, request(web)))
            }
            assertNull(page.name, shadowOf(main).nextStartedActivity)
            // Makes the shadow require that an activity resolves each started intent. None is
            // registered for tg:, so starting fails and the link must stay. The check is switched
            // off again so later pages start activities as before.
            shadowOf(main.application).checkActivities(true)
            assertFalse(page.name, client.shouldOverrideUrlLoading(page.webView, request("tg://resolve?domain=help")))
            shadowOf(main.application).checkActivities(false)
        }
    }

    @Test
    fun `fullscreen video covers the page and hides the toolbar until it closes`() {
        eachPage { main, page ->
            if (page.name == "slot") return@eachPage
            val chrome = shadowOf(page.webView).webChromeClient
            val customView = main.findViewById<FrameLayout>(R.id.customView)
            val toolbar = main.findViewById<View>(R.id.toolbar)
            val video = View(main)
            // Showing the video puts it inside customView, makes that visible and hides the
            // toolbar. Hiding it reverses all three and empties customView.
            chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { })
            assertEquals(page.name, View.VISIBLE, customView.visibility)
            assertSame(page.name, customView, video.parent)
            assertEquals(page.name, View.GONE, toolbar.visibility)
            chrome.onHideCustomView()
            assertEquals(page.name, 0, customView.childCount)
            assertEquals(page.name, View.GONE, customView.visibility)
            assertEquals(page.name, View.VISIBLE, toolbar.visibility)
        }
    }

    @Test
    fun `slot page picks images for the web page and reloads after a connection time-out`() {
        val main = AppHost.launch()
        val webView = main.findViewById<WebView>(R.id.webView)
        AppHost.idleUntil("the slot page") { shadowOf(webView).webChromeClient != null && shadowOf(webView).lastLoadedUrl != null }
        val chrome = shadowOf(webView).webChromeClient
        // Starts as an empty array rather than null, so the later assertNull proves the callback
        // ran with null.
        var picked: Array<Uri>? = emptyArray()
        val image = Uri.parse("content://media/external/images/media/1")

        assertTrue(chrome.onShowFileChooser(webView, { picked = it }, null))
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("image/*", content.type)
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), picked)

        // A cancelled result is passed to the callback as null.
        chrome.onShowFileChooser(webView, { picked = it }, null)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)

        val client = shadowOf(webView).webViewClient
        // Both errors carry ERROR_TIMEOUT and differ only in their description.
        fun error(description: String) = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_TIMEOUT
            override fun getDescription(): CharSequence = description
        }
        webView.loadUrl("about:blank")
        // The test only requires that a slot URL is loaded again after both errors. Which of the
        // two triggers the reload is up to the client.
        client.onReceivedError(webView, request("http://127.0.0.1:8754/page/slot-1"), error("net::ERR_NAME_NOT_RESOLVED"))
        client.onReceivedError(webView, request("http://127.0.0.1:8754/page/slot-1"), error("net::ERR_CONNECTION_TIMED_OUT"))
        AppHost.idleUntil("the slot page to load again") { shadowOf(webView).lastLoadedUrl in slotUrls }
    }
}
