/*
 * Covers how the app attaches to a business portal and signs in, driving the activity against the
 * stub server. The cases are typing an address, a link that switches business while signed in, a
 * scanned QR code, a connect link at launch, password sign-in, registration, password reset and
 * browser-based social sign-in. The signIn helper waits for either an error or a signed-in model,
 * and dismiss waits until the feedback is cleared, so each step starts from a settled screen. The
 * last test checks the plain rules behind these flows: link parsing, address normalisation and
 * when a switch needs confirmation.
 */
package com.ixtazo.mobile

import android.Manifest
import android.content.Intent
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.HttpURLConnection
import java.net.URL
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class ConnectTest : StubTest() {
    /**
     * Waits for either outcome, so one helper serves both a rejected and an accepted password.
     */
    private fun Screen.signIn(email: String, password: String) {
        type(string(R.string.email), email)
        type(string(R.string.password), password)
        click(string(R.string.sign_in))
        waitUntil { activity.model().feedback != null || activity.model().signedIn }
    }

    private fun Screen.dismiss() {
        click(string(R.string.dismiss))
        // The click alone is not enough; the wait holds until the model clears the feedback.
        waitUntil { activity.model().feedback == null }
    }

    @Test
    fun startShowsTheConnectScreen() {
        // With no intent, the activity opens on the connect form.
        val screen = Screen()
        screen.waitFor(screen.string(R.string.server_url))
        assertTrue(screen.has(screen.string(R.string.connect)))
    }

    @Test
    fun connectByAddressChecksTheAddressAndShowsTheBranding() {
        val screen = Screen()
        // A plain http address is refused as invalid, in line with normalize rejecting http unless
        // its second argument is set.
        screen.type(screen.string(R.string.server_url), "http://127.0.0.1:1")
        screen.click(screen.string(R.string.connect))
        screen.waitFor(screen.string(R.string.invalid_server))
        screen.dismiss()
        // An https address where no portal answers fails the probe.
        screen.type(screen.string(R.string.server_url), "https://127.0.0.1:1")
        screen.click(screen.string(R.string.connect))
        screen.waitFor(screen.string(R.string.portal_probe_failed))
        screen.dismiss()
        // The stub's own address connects, and the business-connected message appears.
        screen.type(screen.string(R.string.server_url), stub.address)
        screen.click(screen.string(R.string.connect))
        screen.waitFor(screen.string(R.string.business_connected))
        screen.dismiss()
        // Branding: name, tagline and a decoded logo, and the sign-in form.
        screen.waitUntil { screen.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Northside Barbers") == true } }
        assertTrue(screen.has("Sharp cuts in two cities.") && screen.has(screen.string(R.string.welcome_back)))
        // A fresh SecureSession reads back the stub address, so the connection is persisted beyond
        // the activity's model.
        assertEquals(stub.address, SecureSession(screen.activity).server)
    }

    @Test
    fun switchingBusinessWhileSignedInAsksFirst() {
        // A second stub runs so that a link can point at a different portal; finally stops it even
        // when an assertion fails.
        val other = com.ixtazo.stub.StubServer().start()
        try {
            val screen = signedIn()
            // The activity clears a handled intent's data, so each delivery is a new intent.
            val link = { Intent(Intent.ACTION_VIEW, Uri.parse(other.connectLink())) }
            // Delivering the link while signed in asks before switching.
            screen.controller.newIntent(link())
            screen.waitFor(screen.string(R.string.switch_business_explanation))
            screen.click(screen.string(R.string.cancel_connection))
            // Cancelling clears the pending connection and leaves the server unchanged.
            screen.waitUntil { screen.activity.model().pendingConnection == null }
            assertEquals(stub.address, screen.activity.model().server)
            screen.controller.newIntent(link())
            // Confirming moves to the other portal, signed out, and the first stub holds no tokens
            // afterwards.
            screen.click(screen.string(R.string.switch_and_connect))
            screen.waitFor(screen.string(R.string.welcome_back))
            assertEquals(other.address, screen.activity.model().server)
            assertFalse(screen.activity.model().signedIn)
            // The old portal's token was revoked.
            assertTrue(stub.state.tokens.isEmpty())
        } finally {
            other.stop()
        }
    }

    @Test
    fun scanningAQrCodeConnects() {
        // The camera permission is granted up front, so the scan screen can open the camera
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A back camera mounted, as most are, at 90 degrees, giving 640x480 frames.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Sets up one back-facing camera at 90 degrees with 640x480 output, registered as camera 0
        // with the shadow camera manager.
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(640, 480)).addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).build())
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", camera)
        val screen = Screen()
        screen.click(screen.string(R.string.scan_business_qr))
        screen.waitFor(screen.string(R.string.scan_waiting))
        // Upright, the texture already turns the frames, and the 3:4 preview shows them as they are.
        fun textures(view: View): List<TextureView> =
            if (view is TextureView) listOf(view) else (0 until ((view as? ViewGroup)?.childCount ?: 0)).flatMap { textures((view as ViewGroup).getChildAt(it)) }
        // The scan screen holds exactly one TextureView; single fails if there is none or more
        // than one.
        val view = textures(screen.activity.window.decorView).single()
        // The test calls the listener directly with a surface texture to start the preview path.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), view.width, view.height)
        // getTransform(null) returns a new Matrix, and its nine values must match the identity
        // within 0.5.
        val values = FloatArray(9).also { view.getTransform(null).getValues(it) }
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f), values, 0.5f) // the view's height rounds to a pixel
        // The camera is a device this machine lacks: a frame of a real QR code goes the decode path.
        val matrix = QRCodeWriter().encode(stub.connectLink(), BarcodeFormat.QR_CODE, 240, 240)
        // The pixels are row-major luminance, with index i at column i % 240 and row i / 240. Dark
        // modules are 0 and light ones are -1, the byte 0xFF.
        val pixels = ByteArray(240 * 240) { if (matrix[it % 240, it / 240]) 0 else -1 }
        // A null from decode fails checkNotNull, so the frame must yield a link, which is then
        // handed to the model as if it had been scanned.
        screen.activity.model().scannedConnection(checkNotNull(QrFrame(240, 240, pixels).decode()))
        screen.waitFor(screen.string(R.string.business_connected))
        assertEquals(stub.address, screen.activity.model().server)
        // Connecting ends scanning.
        assertFalse(screen.activity.model().scanning)
    }

    @Test
    fun aConnectLinkConnectsAndChangeAddressLeaves() {
        // Launching with the connect link as the start intent connects without any typing.
        val screen = Screen(Intent(Intent.ACTION_VIEW, Uri.parse(stub.connectLink())))
        screen.waitFor(screen.string(R.string.business_connected))
        screen.dismiss()
        screen.click(screen.string(R.string.change_business_address))
        screen.waitFor(screen.string(R.string.server_url))
        // Changing the address returns to the address form and clears the saved server.
        assertEquals("", SecureSession(screen.activity).server)
    }

    @Test
    fun aWrongPasswordStaysSignedOutAndTheRightOneSignsIn() {
        // connected() leaves the connection message up; dismissing it reveals the sign-in form.
        val screen = connected()
        screen.dismiss()
        screen.signIn("ana@example.com", "wrong")
        // The wrong password leaves an error message and no session.
        assertNotNull(screen.activity.model().feedback?.message)
        assertFalse(screen.activity.model().signedIn)
        screen.dismiss()
        assertTrue(screen.has("Northside Barbers"))
        screen.signIn("ana@example.com", "customer-pass-1")
        screen.waitFor(screen.string(R.string.profile))
        assertTrue(screen.activity.model().signedIn)
        // Exactly one token exists, and it belongs to user 2.
        assertEquals(2L, stub.state.tokens.values.single().userId)
    }

    @Test
    fun registerCreatesTheAccountAndSignsIn() {
        val screen = connected()
        screen.dismiss()
        screen.click(screen.string(R.string.create_account))
        screen.type(screen.string(R.string.full_name), "Iva Test")
        screen.type(screen.string(R.string.email), "iva@example.com")
        screen.type(screen.string(R.string.password), "iva-pass-123")
        screen.type(screen.string(R.string.confirm_password), "iva-pass-123")
        // The create_account label is both the link into the form and its submit button.
        screen.click(screen.string(R.string.create_account))
        screen.waitFor(screen.string(R.string.profile))
        // The stub now holds exactly one user with that email, stored with the typed name.
        assertEquals("Iva Test", stub.state.users.single { it.email == "iva@example.com" }.name)
    }

    @Test
    fun forgotAndResetPassword() {
        val screen = connected()
        screen.dismiss()
        screen.click(screen.string(R.string.forgot_password))
        screen.type(screen.string(R.string.email), "ana@example.com")
        screen.click(screen.string(R.string.send_recovery))
        screen.waitFor(screen.string(R.string.recovery_sent))
        screen.dismiss()
        // The stub keeps reset tokens by email, and the test reads this one directly.
        val token = checkNotNull(stub.state.resetTokens["ana@example.com"])
        screen.click(screen.string(R.string.dismiss))
        // Like create_account, reset_password labels both the way into the form and its submit
        // button.
        screen.click(screen.string(R.string.reset_password))
        screen.type(screen.string(R.string.reset_token), token)
        screen.type(screen.string(R.string.password), "new-pass-456")
        screen.type(screen.string(R.string.confirm_password), "new-pass-456")
        screen.click(screen.string(R.string.reset_password))
        screen.waitFor(screen.string(R.string.password_updated))
        screen.dismiss()
        screen.click(screen.string(R.string.dismiss))
        // The new password now signs in.
        screen.signIn("ana@example.com", "new-pass-456")
        assertTrue(screen.activity.model().signedIn)
    }

    @Test
    fun socialSignInGoesThroughTheBrowserAndTheCallbackLink() {
        val screen = connected()
        screen.dismiss()
        screen.click(screen.string(R.string.google_sign_in))
        // peekNextStartedActivity leaves the launch queued, so nextStartedActivity below takes
        // that same browser intent.
        screen.waitUntil { shadowOf(screen.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val browser = shadowOf(screen.activity).nextStartedActivity
        // The browser is a host this machine lacks: the authorization URL is fetched as one would.
        val page = URL(browser.dataString).openConnection() as HttpURLConnection
        // Redirects are not followed, so the stub's Location header holds the app callback link.
        page.instanceFollowRedirects = false
        val callback = checkNotNull(page.getHeaderField("Location"))
        assertTrue(callback.startsWith("ixtazo://auth/callback?"))
        // Delivering the callback as a new intent completes sign-in.
        screen.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        screen.waitFor(screen.string(R.string.profile))
        // After the callback, the stored social sign-in state is gone.
        assertNull(SecureSession(screen.activity).social())
    }

    @Test
    fun connectionRules() {
        val base = "https://portal.example:8443"
        // parse accepts the nameless parameter set to 1 either before or after portal, and drops
        // the trailing slash of the decoded address.
        assertEquals(base, AppConnection.parse("ixtazo://connect?=1&portal=https%3A%2F%2Fportal.example%3A8443%2F"))
        assertEquals(base, AppConnection.parse("ixtazo://connect?portal=https%3A%2F%2Fportal.example%3A8443&=1"))
        // Rejected links: the nameless parameter set to 2 or missing, a host other than connect,
        // or an http portal.
        for (bad in listOf("ixtazo://connect?=2&portal=https%3A%2F%2Fa.example", "ixtazo://connect?portal=https%3A%2F%2Fa.example", "ixtazo://other?=1&portal=https%3A%2F%2Fa.example", "ixtazo://connect?=1&portal=http%3A%2F%2Fa.example")) {
            assertThrows(bad, IllegalArgumentException::class.java) { AppConnection.parse(bad) }
        }
        // normalize trims spaces, lowercases the scheme and host and drops a trailing slash;
        // applying it twice gives the same result.
        assertEquals(base, ServerAddress.normalize("  HTTPS://Portal.Example:8443/  "))
        assertEquals(ServerAddress.normalize(base), ServerAddress.normalize(ServerAddress.normalize(base)))
        // The second argument admits this http loopback address, which the loop below rejects
        // without it.
        assertEquals("http://127.0.0.1:8080", ServerAddress.normalize("http://127.0.0.1:8080", true))
        // Also rejected: an address with no scheme, user info before the host, and an ftp scheme.
        for (bad in listOf("http://127.0.0.1:8080", "portal.example", "https://user@portal.example", "ftp://portal.example")) {
            assertThrows(bad, IllegalArgumentException::class.java) { ServerAddress.normalize(bad) }
        }
        // Confirmation is asked when a token exists and the server differs; the same server with a
        // trailing slash, or no token at all, needs none.
        assertTrue(ConnectionPlan.needsConfirmation(ConnectionIdentity(base, "token"), "https://other.example"))
        assertFalse(ConnectionPlan.needsConfirmation(ConnectionIdentity(base, "token"), "$base/"))
        assertFalse(ConnectionPlan.needsConfirmation(ConnectionIdentity(base, null), "https://other.example"))
    }
}
