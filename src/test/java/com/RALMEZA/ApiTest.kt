/*
 * Checks under Robolectric that API.url equals the API_URL environment variable and that API.token
 * equals one fixed lowercase hex string.
 */
package com.RALMEZA

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun `url comes from the api-keys library and the token from branch and currency`() {
        assertEquals(System.getenv("API_URL"), API.url)
        assertEquals("c677d29e6b65d6fb335f429715442ca2877000b99952bf562e333a6684d9ea3c", API.token)
    }
}
