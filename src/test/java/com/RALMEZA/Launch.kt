package com.RALMEZA

import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README: mvn test -Dtest=Launch): the app on its host, from the launcher activity to
 * the main screen with its config applied, then what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val main = AppHost.launch()
        // launch waits only for the config, so the start page may not have loaded yet.
        AppHost.idleUntil("the start page") { shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        println("Drawer:")
        val menu = main.drawer().menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Hidden items and hidden sub-items are left out, as the drawer shows them.
            if (!item.isVisible) continue
            println("  ${item.title}")
            val sub = item.subMenu ?: continue
            for (k in 0 until sub.size()) {
                if (sub.getItem(k).isVisible) println("    ${main.resources.getResourceEntryName(sub.getItem(k).itemId)}: ${sub.getItem(k).title}")
            }
        }
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // Assumes the toolbar background is a ColorDrawable; %08X prints alpha first, as ARGB.
        println("Toolbar colour: #%08X".format((toolbar.background as ColorDrawable).color))
        println("Start page: " + shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
