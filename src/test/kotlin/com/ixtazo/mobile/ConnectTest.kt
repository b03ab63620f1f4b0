package com.ixtazo.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest : StubTest() {
    @Test
    fun startShowsTheConnectScreen() {
        val screen = Screen()
        screen.waitFor(screen.string(R.string.server_url))
        assertTrue(screen.has(screen.string(R.string.connect)))
    }

    @Test
    fun connectByAddressShowsTheBusinessBranding() {
        val screen = connected()
        screen.waitFor("Northside Barbers")
        assertEquals(stub.address, screen.activity.model().server)
        assertEquals(stub.address, SecureSession(screen.activity).server)
    }

    @Test
    fun signInWithTheRightPasswordOpensTheWorkspace() {
        val screen = connected()
        screen.type(screen.string(R.string.email), "ana@example.com")
        screen.type(screen.string(R.string.password), "wrong")
        screen.click(screen.string(R.string.sign_in))
        screen.waitUntil { screen.activity.model().feedback != null }
        assertFalse(screen.activity.model().signedIn)
        screen.click(screen.string(R.string.dismiss))
        screen.type(screen.string(R.string.password), "customer-pass-1")
        screen.click(screen.string(R.string.sign_in))
        screen.waitFor(screen.string(R.string.profile))
        assertTrue(stub.state.tokens.isNotEmpty())
    }
}
