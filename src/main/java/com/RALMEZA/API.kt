/*
 * Holds the request settings that the splash screen and toast share: fixed branch and currency
 * ids, an endpoint from native code, and a token hashed from the ids.
 */
package com.RALMEZA

import android.app.Application

import java.security.MessageDigest

class API : Application() {
    companion object {
        init {
            // This runs before url below is initialized, so getKeys is linked by the time it is
            // called.
            System.loadLibrary("api-keys")
        }
        private external fun getKeys(): String
        val branchId = "554"
        val currencyId = "2"
        val url = API.getKeys()
        // Bearer token: lowercase hex SHA-256 of "<branchId>+mobileApps+<currencyId>"
        val token = MessageDigest.getInstance("SHA-256").digest("$branchId+mobileApps+$currencyId".toByteArray())
            .fold("") { str, it -> str + "%02x".format(it) }
    }
}
