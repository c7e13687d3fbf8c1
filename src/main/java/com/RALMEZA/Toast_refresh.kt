/*
 * Shows a short custom toast whose colors come from the same remote config as the splash screen.
 * Each call inflates the toast_refresh layout and fetches the config. Only on a successful
 * response does it color the layout, set the message, show the toast and cancel it shortly after.
 * The top-level function just forwards to the extension.
 */
package com.RALMEZA

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

/**
 * The fragments' plain-call form of [showCustomToast]; on the JVM both would take the same
 * signature, so this one is named apart there.
 */
@JvmName("showCustomToastOn")
fun showCustomToast(toast: Toast, message: String, activity: Activity) = toast.showCustomToast(message, activity)

fun Toast.showCustomToast(message: String, activity: Activity){
    val layout = activity.layoutInflater.inflate(R.layout.toast_refresh, activity.findViewById(R.id.toast_container))
    val parameters = mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)
    // A new request is made on every call, so the toast appears only once its response arrives.
    API.url.httpGet().authentication().bearer(API.token).header(parameters).responseJson { _, _, result ->
        when (result) {
            is Result.Success -> {
                val payload = result.get().obj().getJSONObject("data")
                val textColor = payload.getJSONObject("color").get("toast_text")
                val backgroundColor = payload.getJSONObject("color").get("toast_background")
                val buttonClickParent = layout.findViewById<RelativeLayout>(R.id.button_click_parent)
                buttonClickParent.setBackgroundColor(Color.parseColor(backgroundColor.toString()))
                layout.findViewById<TextView>(R.id.toast_text).setTextColor(Color.parseColor(textColor.toString()))
                layout.findViewById<TextView>(R.id.toast_text).text = message
                // The toast sits at the bottom of the screen, raised 100 pixels by the y offset.
                this.setGravity(Gravity.BOTTOM, 0, 100)
                this.duration = Toast.LENGTH_SHORT
                this.view = layout
                this.show()
                // Canceling after 650 ms hides the toast well before LENGTH_SHORT would end it.
                Handler(Looper.getMainLooper()).postDelayed({
                    this.cancel()
                }, 650)
            }
            is Result.Failure -> {
                // A failed request shows no toast.
            }
        }
    }
}
