package com.RALMEZA

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.navigation.findNavController
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpServer
import host.ApiServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

/**
 * Runs the app on its host as a device would: the stub API server at API.url, Firebase
 * initialised by its provider, and the main looper run until what is awaited has happened.
 */
object AppHost {
    val dataDir: Path = Paths.get("stubs/api")
    /**
     * Kept across tests in the JVM, so one server serves every test until serve replaces it.
     */
    private var server: HttpServer? = null

    /** The stored config the server hands the app. */
    fun config(): JSONObject = JSONObject(String(Files.readAllBytes(dataDir.resolve("config-554-2.json")))).getJSONObject("data")

    /** Serves the data in [dir], or the stored data, from now on. */
    fun serve(dir: Path = dataDir) {
        // The new server binds the same host and port from API.url, which fails while the old one
        // still holds it.
        server?.stop(0)
        server = ApiServer.start(API.url, dir)
    }

    /** What Android does before the first activity: the server is up, the providers created, no image cached. */
    fun start() {
        if (server == null) {
            serve()
        }
        // The server outlives tests, so this keeps each test to its own requests.
        ApiServer.requested.clear()
        // Without a cached image, a test waiting for an image path in ApiServer.requested sees a
        // fresh fetch.
        Glide.tearDown()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    /** Runs the main looper, as the device's clock would, until [done] holds. */
    fun idleUntil(what: String, done: () -> Boolean) {
        // At most 1000 rounds, each sleeping 10 ms, so about 10 s plus idle time before the
        // timeout.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) {
                return
            }
            // Gives server and client threads real time to answer before the next idle runs their
            // callbacks.
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** Starts the launcher activity and lets the splash screen hand over to MainActivity. */
    fun launch(): MainActivity {
        start()
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        var next: Intent? = null
        idleUntil("the splash screen to open MainActivity") {
            // idleFor moves the looper clock 100 ms a round, so the splash screen's delayed start
            // fires. With 2500 ms, that is about 25 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        // Starts MainActivity from the splash screen's own intent, so its extras and flags reach
        // it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The slot item stays hidden until the config is applied, so this marks the config's
        // arrival.
        idleUntil("MainActivity's config") { main.drawer().menu.findItem(R.id.slot).isVisible }
        return main
    }

    /** Opens a drawer destination as a tap on its item does, and returns its page's WebView. */
    fun open(main: MainActivity, id: Int): WebView {
        main.drawer().menu.performIdentifierAction(id, 0)
        idleUntil("page ${main.resources.getResourceEntryName(id)}") {
            main.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id == id
        }
        return main.findViewById(R.id.webView)
    }
}

/** The activity's drawer. */
fun MainActivity.drawer(): NavigationView = findViewById(R.id.nav_view)

/** A drawer item's or page's id by name, looked up as MainActivity looks up its items. */
fun MainActivity.id(name: String): Int = resources.getIdentifier(name, "id", packageName)
