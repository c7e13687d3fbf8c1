/*
 * Shows a full-screen splash, themed from a remote config, before opening MainActivity. onCreate
 * requests the config with the shared API settings. On success it sets the system bar colors,
 * loads the splash image with Glide and schedules the move to MainActivity. On failure nothing
 * further happens.
 */
package com.RALMEZA

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result


class SplashScreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The ids are sent as HTTP request headers, not query parameters, along with the bearer
        // token.
        val parameters = mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)
        API.url.httpGet().authentication().bearer(API.token).header(parameters).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    // getJSONObject throws if data, image or color is missing, and that exception
                    // is not caught here.
                    val payload = result.get().obj().getJSONObject("data")
                    val imageURL = payload.getJSONObject("image").get("splashscreen")
                    val bottomNavColor = payload.getJSONObject("color").get("bottom_navigation_bar")
                    val topNavColor = payload.getJSONObject("color").get("status_bar")
                    // Each color string must be in a form Color.parseColor accepts, such as
                    // "#RRGGBB", or the call throws.
                    window?.navigationBarColor = Color.parseColor(bottomNavColor.toString())
                    window?.statusBarColor = Color.parseColor(topNavColor.toString())
                    val splashScreenImage = findViewById<ImageView>(R.id.SplashScreenImage)
                    Glide.with(this).load(imageURL).into(splashScreenImage)
                    // MainActivity opens 2500 ms after the config arrives, not a fixed time after
                    // launch, and finish drops the splash from the back stack.
                    Handler(Looper.getMainLooper()).postDelayed({
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }, 2500)
                }
                is Result.Failure -> {
                    // After a network failure the app stays on the splash screen.
                }
            }
        }
    }
}
