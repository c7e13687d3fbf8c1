package com.RALMEZA

import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpServer
import host.ApiServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Runs the app on its host as a device would: the stub API server at API.url, Firebase
 * initialised by its provider, and the main looper run until what is awaited has happened.
 */
object AppHost {
    val dataDir: Path = Paths.get("stubs/api")
    private var server: HttpServer? = null

    /** The stored config the server hands the app. */
    fun config(): JSONObject = JSONObject(String(Files.readAllBytes(dataDir.resolve("config-554-2.json")))).getJSONObject("data")

    /** Serves the data in [dir], or the stored data, from now on. */
    fun serve(dir: Path = dataDir) {
        server?.stop(0)
        server = ApiServer.start(API.url, dir)
    }

    /** What Android does before the first activity: the server is up and the providers created. */
    fun start() {
        if (server == null) {
            serve()
        }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    /** Runs the main looper, as the device's clock would, until [done] holds. */
    fun idleUntil(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) {
                return
            }
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting for $what")
    }
}
