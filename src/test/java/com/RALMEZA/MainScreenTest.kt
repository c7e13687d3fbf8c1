/*
 * Drives the launch path through AppHost and checks what the user sees on the way. It covers the
 * splash screen's bar colours and its 2500 ms hand-over, the drawer built from the stored config,
 * and the main screen's colours. It also covers the update dialog, and how MainActivity behaves
 * with no config or with a LOGOUT extra. Every expected value is read from the same stored config
 * that ApiServer hands the app. Tests that serve other data or set the version property rely on
 * restore() to put both back before the next test.
 */
package com.RALMEZA

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import host.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The stored config's "data" object. One test edits it in place; each test gets its own
     * instance, so the edit does not leak into other tests.
     */
    private val config = AppHost.config()

    /**
     * Parses the colour string at config[group][key]. For example, color("color", "toolbar") is
     * the toolbar colour the app should apply.
     */
    private fun color(group: String, key: String) = Color.parseColor(config.getJSONObject(group).getString(key))

    /**
     * Throws if the view's background is null or is not a ColorDrawable.
     */
    private fun background(view: View) = (view.background as ColorDrawable).color

    /**
     * Runs after every test, because some tests serve an empty or edited data directory or change
     * the version property.
     */
    @After
    fun restore() {
        AppHost.serve()
        // "1" is the value that the no-dialog test expects to bring up no update dialog.
        System.setProperty("firebase.remoteconfig.RALMEZA", "1")
    }

    @Test
    fun `splash colours the bars, requests its image and opens MainActivity after 2500 ms`() {
        // Only prepares the server and providers, so the splash activity can be built and observed
        // directly rather than through launch().
        AppHost.start()
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // The splash applies its config after the server answers, so the test waits for the
        // navigation bar colour before checking the status bar.
        AppHost.idleUntil("the splash config") { splash.window.navigationBarColor == color("color", "bottom_navigation_bar") }
        assertEquals(color("color", "status_bar"), splash.window.statusBarColor)
        AppHost.idleUntil("the splash image") { "/images/splash.png" in ApiServer.requested }

        // The two idles advance the clock by 2600 ms in total, straddling the 2500 ms hand-over.
        // After the first nothing has been started; after the second MainActivity has been.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // nextStartedActivity also consumes the intent, unlike the peek just above.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun `drawer shows the slot item, the group headers and all thirty items with their names`() {
        val main = AppHost.launch()
        val menu = main.drawer().menu
        // Entry 0 holds the single slot item. Entries 1 to 3 each hold a sub_menu header name and
        // ten items.
        val groups = config.getJSONArray("menu")
        assertTrue(menu.findItem(R.id.slot).isVisible)
        assertEquals(groups.getJSONObject(0).getJSONArray("menu").getJSONObject(0).getString("name"), menu.findItem(R.id.slot).title.toString())
        // Group g maps to header sub_menu(g-1) and to items menu((g-1)*10+k+1). For example, g=2,
        // k=0 is menu11, named by groups[2].menu[0].
        for (g in 1..3) {
            val header = menu.findItem(main.id("sub_menu${g - 1}"))
            assertTrue(header.isVisible)
            assertEquals(groups.getJSONObject(g).getString("sub_menu"), header.title.toString())
            for (k in 0 until 10) {
                val item = menu.findItem(main.id("menu%02d".format((g - 1) * 10 + k + 1)))
                assertTrue(item.isVisible)
                assertEquals(groups.getJSONObject(g).getJSONArray("menu").getJSONObject(k).getString("name"), item.title.toString())
            }
        }

        // Opening the drawer and idling lets the list lay out, so the rows and their screen
        // positions can be read.
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        shadowOf(Looper.getMainLooper()).idle()
        val drawer = main.drawer()
        val header = drawer.getHeaderView(0)
        // The drawer's first child is taken to be the list holding the rows. Rows with no text at
        // all are dropped from the check.
        val list = drawer.getChildAt(0) as ViewGroup
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { texts(it).isNotEmpty() }
        val titles = rows.map { texts(it) }
        // Checks only the slot item, the first header and the first item among the rendered row
        // texts.
        for (name in listOf(menu.findItem(R.id.slot).title, menu.findItem(R.id.sub_menu0).title, menu.findItem(R.id.menu01).title)) {
            assertTrue("$name in $titles", titles.any { name.toString() in it })
        }
        // No text row may start above the bottom edge of the header, so none is drawn beneath it.
        val headerBottom = top(header) + header.height
        for ((i, row) in rows.withIndex()) {
            assertTrue("${titles[i]} at ${top(row)}, header ends at $headerBottom", top(row) >= headerBottom)
        }
    }

    /**
     * Renders the view into a bitmap so a pixel's colour can be read. The view must already be
     * laid out, or createBitmap fails on a zero size.
     */
    private fun drawn(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    private fun top(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]

    /**
     * Button extends TextView, so buttons yield their own text here. Views that are neither
     * TextView nor ViewGroup yield nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun `a group whose show is false keeps its items hidden`() {
        val dir = Files.createTempDirectory("config")
        // Group 2 covers menu11 to menu20. The edited config is written under the same file name
        // the server looks up, in a fresh directory.
        config.getJSONArray("menu").getJSONObject(2).put("show", false)
        Files.write(dir.resolve("config-554-2.json"), ("{\"data\":$config}").toByteArray())
        AppHost.serve(dir)
        val main = AppHost.launch()
        val menu = main.drawer().menu
        for (n in 1..30) {
            val item = menu.findItem(main.id("menu%02d".format(n)))
            // An item is expected visible exactly when its number is outside 11..20. For example,
            // menu15 must be hidden and menu21 shown.
            assertEquals("menu%02d".format(n), n !in 11..20, item.isVisible)
        }
    }

    @Test
    fun `main screen takes its colours and logo from the config`() {
        val main = AppHost.launch()
        val drawer = main.drawer()
        val refresh = main.findViewById<ImageButton>(R.id.refreshButton)
        assertEquals(color("color", "toolbar"), background(main.findViewById<Toolbar>(R.id.toolbar)))
        assertEquals(color("color", "toolbar"), background(refresh))
        // The refresh icon is expected to be tinted with refresh_button in MULTIPLY mode, over a
        // background in the toolbar colour.
        assertEquals(PorterDuffColorFilter(color("color", "refresh_button"), PorterDuff.Mode.MULTIPLY), refresh.colorFilter)
        assertEquals(color("color", "navigation_drawer_background"), background(drawer))
        assertEquals(1, drawer.headerCount)
        assertEquals(color("color", "logo_background"), background(drawer.getHeaderView(0)))
        // No direct child of the drawer may carry the imageViewLinear id.
        assertTrue((0 until drawer.childCount).none { drawer.getChildAt(it).id == R.id.imageViewLinear })
        // An item's text colour is text_checked in the checked state and text_unchecked in the
        // default, empty state.
        assertEquals(color("color", "text_checked"), drawer.itemTextColor!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        assertEquals(color("color", "text_unchecked"), drawer.itemTextColor!!.getColorForState(intArrayOf(), 0))
        AppHost.idleUntil("the header logo") { "/images/logo.png" in ApiServer.requested }
    }

    @Test
    fun `a newer Remote Config version shows the update dialog, which cannot be cancelled`() {
        // Setting this to "2" is what the test name calls a newer version; restore() resets it to
        // "1".
        System.setProperty("firebase.remoteconfig.RALMEZA", "2")
        val main = AppHost.launch()
        // The dialog appears only after the config has arrived, so the test waits for it.
        AppHost.idleUntil("the update dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(R.id.title)
        val desc = dialog.findViewById<TextView>(R.id.desc)
        val button = dialog.findViewById<Button>(R.id.button)
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(config.getJSONObject("update").getString("title"), title.text.toString())
        assertEquals(color("update", "title_color"), title.currentTextColor)
        assertEquals(config.getJSONObject("update").getString("desc"), desc.text.toString())
        assertEquals(color("update", "desc_color"), desc.currentTextColor)
        assertEquals(config.getJSONObject("update").getString("button_text"), button.text.toString())
        assertEquals(color("update", "button_text_color"), button.currentTextColor)
        // Reads the pixel 8 px in from the left edge at half height, a point expected to show the
        // button's fill colour.
        assertEquals(color("update", "button_color"), drawn(button).getPixel(8, button.height / 2))
        assertEquals(color("update", "background_color"), background(dialog.findViewById(R.id.background_color)))
        AppHost.idleUntil("the update logo") { "/images/update.png" in ApiServer.requested }

        // Clicking opens the android_apps address with ACTION_VIEW, and the dialog stays open
        // afterwards.
        button.performClick()
        val market = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals(Uri.parse(config.getString("android_apps")), market.data)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun `the installed version, or no Remote Config value, shows no update dialog`() {
        // Both the installed version and an empty value must show no dialog. The version string
        // serves as the assertion message, so a failure names which case failed.
        for (version in listOf("1", "")) {
            System.setProperty("firebase.remoteconfig.RALMEZA", version)
            AppHost.launch()
            // Gives any dialog a further second of looper time to appear before checking that none
            // did.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertNull(version, ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun `without the config MainActivity keeps its layout defaults`() {
        AppHost.start()
        // Replaces the stored data with an empty directory, so the config request gets a 404.
        AppHost.serve(Files.createTempDirectory("none"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var rounds = 0
        // A failure gives no event to wait for. The check therefore waits until the request
        // arrives, then for 20 more looper rounds; rounds only counts once the request is in,
        // because && short-circuits.
        AppHost.idleUntil("the failed config request") { ApiServer.requested.isNotEmpty() && ++rounds > 20 }
        // The slot item stays hidden, as the layout defines it when no config is applied.
        assertFalse(main.drawer().menu.findItem(R.id.slot).isVisible)
    }

    @Test
    fun `a LOGOUT extra finishes MainActivity`() {
        AppHost.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("LOGOUT", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The activity is already finishing right after setup. The page it hosts still sends its
        // config request, so the same 20-round wait follows.
        assertTrue(main.isFinishing)
        var rounds = 0
        AppHost.idleUntil("the page's config request") { ApiServer.requested.isNotEmpty() && ++rounds > 20 }
        assertFalse(main.drawer().menu.findItem(R.id.slot).isVisible)
    }
}
