/*
 * Drives the profile tab of MainActivity through Screen against a fresh stub server, checking each
 * user action both on screen and in the stub's state. Most tests begin with profile(), which signs
 * in as the seeded customer and waits until the tab choice is stored. pushOn and pick replay the
 * permission grant and the picker result through Robolectric shadows. The last three tests call
 * PushBinding, PushRuntime, NativePolicies and Portal directly, without a screen. dropPushState
 * runs before each test to clear static Firebase and PushRuntime state.
 */
package com.ixtazo.mobile

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest : StubTest() {
    /**
     * Used as the acceptable image in pick and as the body of the direct upload call; the stub
     * then records its type as image/png.
     */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")

    // FirebaseApp and PushRuntime's cleanup task are static: they hold an earlier test's
    // application, and a continuation queued on an earlier test's main looper.
    @Before
    fun dropPushState() {
        // Deleting every registered app lets the configure test assert that no app exists before
        // it configures one.
        FirebaseApp.getApps(RuntimeEnvironment.getApplication()).forEach { it.delete() }
        // The field is private, so reflection writes null into it; if PushRuntime has no field by
        // this name, this throws and every test fails in setup.
        PushRuntime::class.java.getDeclaredField("cleanup").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs read on stub.state while holding its monitor, so the test's reads and writes don't
     * interleave with other code that locks the same object.
     */
    private fun <T> held(read: com.ixtazo.stub.StubState.() -> T) = synchronized(stub.state) { stub.state.read() }
    /**
     * Ana is user 2 in the stub seed, the same id the push tests expect for the signed-in user.
     */
    private fun ana() = held { user(2) }
    /**
     * Resolves the id through the activity, so taps and waits use the same localized text the app
     * renders.
     */
    private fun Screen.tap(id: Int) = click(string(id))
    private fun Screen.see(id: Int) = waitFor(string(id))
    private fun Screen.shows(id: Int) = has(string(id))
    /**
     * Builds a ViewModelProvider on each access; it returns the activity's existing
     * PortalViewModel rather than a new one.
     */
    private val Screen.model get() = activity.model()

    /** Signed in as Ana on the profile tab, once the tab choice is saved (so no later write races). */
    private fun profile(): Screen = signedIn().also { screen ->
        screen.tap(R.string.profile)
        // A missing android.workspace entry or tab key reads as null and keeps the wait going, up
        // to waitUntil's 20 seconds.
        screen.waitUntil { held { user(2).preferences["android.workspace"]?.get("tab") } == "profile" }
        screen.see(R.string.your_profile)
    }

    /** Turns push on the way a user does: the button asks for the permission, which the user grants. */
    private fun pushOn(screen: Screen) {
        screen.tap(R.string.enable_push)
        // This is the request the enable tap made; asserting a single permission checks that
        // nothing else was asked for.
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // The grant is recorded on the application shadow before the callback, so any later check
        // of the permission reports it granted.
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        @Suppress("DEPRECATION")
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        screen.see(R.string.push_ready)
        // The success dialog must be closed, as find searches the topmost window first and later
        // taps would land on the dialog.
        screen.tap(R.string.dismiss)
    }

    // The picker app returns a content uri, typed by its name; its bytes come from the shadow, as
    // closing a real file descriptor fails under Robolectric on Java 17.
    private fun pick(screen: Screen, name: String, bytes: ByteArray) {
        screen.tap(R.string.change_avatar)
        // This takes the intent the tap launched; the action check makes sure a content picker was
        // asked for.
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The authority and the invoices folder must be among the FileProvider's paths, or
        // getUriForFile throws IllegalArgumentException; the file itself is never created.
        val uri = FileProvider.getUriForFile(screen.activity, "${screen.activity.packageName}.files", File(screen.activity.cacheDir, "invoices/$name"))
        // Registered before the result arrives, so the app's read of the uri gets these bytes.
        shadowOf(screen.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        shadowOf(screen.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the main looper run what the result set off.
        screen.idle()
    }

    @Test
    fun preferencesAreSavedAndComeBackOnRefresh() {
        val screen = profile()
        // All three channel states and the unsubscribe text must already show before anything is
        // changed.
        listOf(R.string.channel_ready, R.string.channel_unavailable, R.string.channel_device_required, R.string.unsubscribe_explanation).forEach { assertTrue(screen.shows(it)) }
        screen.tap(R.string.notifications_enabled)
        // The expected set below shows SMS joining email and push after this tap.
        screen.tap(R.string.sms)
        screen.type(screen.string(R.string.phone_number), "+381 64 999 0000")
        screen.type(screen.string(R.string.date_of_birth), "1991-05-20")
        screen.tap(R.string.save_preferences)
        screen.see(R.string.preferences_saved)
        assertEquals(listOf(false, setOf("email", "push", "sms"), "+381 64 999 0000", LocalDate.of(1991, 5, 20)),
            ana().run { listOf(notificationsEnabled, channels.toSet(), phone, dateOfBirth) })
        screen.tap(R.string.dismiss)
        // The phone is changed only in the stub, so only a refresh from the server can bring it to
        // the screen.
        held { user(2).phone = "+381 64 111 2222" }
        screen.model.refresh()
        screen.waitFor("+381 64 111 2222")
        // The date typed earlier must survive the refresh as well.
        assertTrue(screen.has("1991-05-20"))
    }

    @Test
    fun profilePhotoIsPickedShownAndRemoved() {
        val screen = profile()
        // The non-image is tried first, and the assertion below shows it left the stored avatar
        // unset.
        pick(screen, "notes.txt", "not a photo".toByteArray())
        screen.see(R.string.avatar_invalid)
        assertNull(ana().avatar)
        screen.tap(R.string.dismiss)
        pick(screen, "photo.png", png)
        screen.see(R.string.changes_saved)
        assertEquals("image/png", ana().avatar?.mime)
        screen.tap(R.string.dismiss)
        // The avatar's content description contains the user's full name; the wait ends once any
        // node's description does.
        screen.waitUntil { screen.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Ana Kovač") == true } }
        screen.tap(R.string.remove_avatar)
        screen.see(R.string.changes_saved)
        assertNull(ana().avatar)
        // The remove button is gone once no avatar is stored.
        assertFalse(screen.shows(R.string.remove_avatar))
        // An error answered with no body still comes back as the server's status.
        val token = screen.model.session.token()
        // The client reuses the live session token but is built on a base the stub answers with
        // 405, so only the path differs.
        assertEquals(405, assertThrows(ApiFailure::class.java) { Api("${stub.address}/elsewhere") { token }.uploadAvatar(png, "image/png") }.status)
    }

    @Test
    fun pushTurnsOnAndOff() {
        val screen = profile()
        assertTrue(screen.shows(R.string.push_notice))
        pushOn(screen)
        val device = held { pushDevices.single() }
        // Pairs compare two facts at once: the stub's single device belongs to user 2, and its id
        // is the one the app stored in SecureSession.
        assertEquals(2L to device.id, device.userId to SecureSession(screen.activity).pushDeviceId)
        screen.tap(R.string.disable_push)
        screen.see(R.string.changes_saved)
        // Disabling removes the device from the stub's list rather than leaving it there.
        assertTrue(held { pushDevices.isEmpty() })
        screen.tap(R.string.dismiss)
        assertTrue(screen.shows(R.string.enable_push))
    }

    @Test
    fun aPushForThisDeviceIsShownAndItsTapOpensTheAppointment() {
        val screen = profile()
        pushOn(screen)
        // The service is created directly by Robolectric, and messages are handed to it as they
        // would arrive.
        val service = Robolectric.buildService(BarberMessagingService::class.java).create().get()
        val notifications = shadowOf(screen.activity.getSystemService(NotificationManager::class.java))
        val device = SecureSession(screen.activity).pushDeviceId
        // The payload names the stub as portal, user 2 and this device; the next two messages each
        // change one field and must post nothing.
        val data = mapOf("canonical_portal_url" to stub.address, "user_id" to "2", "push_device_id" to "$device", "appointment_id" to "1", "body" to "Tomorrow")
        // In a map sum the right-hand pair replaces the key, so this message names user 1 while
        // the rest stays the same.
        service.onMessageReceived(RemoteMessage(data + ("user_id" to "1")))
        service.onMessageReceived(RemoteMessage(data + ("push_device_id" to "99")))
        assertEquals(0, notifications.size())
        service.onMessageReceived(RemoteMessage(data))
        val notification = notifications.allNotifications.single()
        // The notification goes on the appointments channel with the brand icon.
        assertEquals("appointments" to R.drawable.ic_brand, notification.channelId to notification.smallIcon.resId)
        // The notification's saved intent goes to the running activity as a new intent, just as a
        // tap would deliver it.
        screen.controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        screen.waitUntil { screen.model.pendingAppointmentId == 1L }
        // The agenda then shows the appointment's day.
        screen.tap(R.string.agenda)
        // The appointment's localDate gives the day the agenda must show as selected.
        screen.waitFor("${screen.string(R.string.selected_date)}: ${screen.model.portal.appointments.single { it.id == 1L }.localDate()}")
        assertTrue(screen.has("Classic haircut"))
    }

    @Test
    fun languageGoesWithTheNextRequests() {
        val screen = profile()
        assertEquals("en", held { locale })
        screen.click("Srpski")
        // busy must be false as well, so the next click isn't made while the first switch is still
        // in progress.
        screen.waitUntil { !screen.model.busy && held { locale } == "sr-Latn" }
        screen.click("Српски")
        screen.waitUntil { !screen.model.busy && held { locale } == "sr-Cyrl" }
        // The choice is also kept on the device in SecureSession.
        assertEquals("sr-Cyrl", SecureSession(screen.activity).locale)
    }

    @Test
    fun contactShowsTheBusinessPhoneAndEmail() {
        val screen = profile()
        assertTrue(screen.shows(R.string.contact_business) && screen.has("+381 11 555 0100") && screen.has("hello@northside.example"))
    }

    @Test
    fun connectingAnotherBusinessAsksBeforeLeaving() {
        // A second stub server gives a different address to switch to; finally stops it even when
        // an assertion fails.
        val other = com.ixtazo.stub.StubServer().start()
        try {
            val screen = profile()
            screen.tap(R.string.connect_another_business)
            screen.type(screen.string(R.string.server_url), other.address)
            screen.tap(R.string.connect)
            screen.see(R.string.switch_business_explanation)
            // While the explanation is shown, the current session still holds.
            assertTrue(screen.model.signedIn)
            screen.tap(R.string.switch_and_connect)
            screen.see(R.string.welcome_back)
            assertEquals(other.address, screen.model.server)
            // held reads the first stub, whose tokens are all gone after the switch.
            assertTrue(held { tokens.isEmpty() })
        } finally {
            other.stop()
        }
    }

    @Test
    fun signOutRevokesTheTokenAndReturnsToSignIn() {
        val screen = profile()
        screen.tap(R.string.sign_out)
        screen.see(R.string.welcome_back)
        // The revoke reaches the server: the stub holds no tokens after sign out.
        assertTrue(held { tokens.isEmpty() })
        assertFalse(screen.model.signedIn)
    }

    @Test
    fun pushCountsOnlyForTheBoundServerUserDeviceAndGeneration() {
        val portal = "https://portal.example"
        // This url differs from portal only in case and a trailing slash, yet it still matches
        // below.
        val data = mapOf("canonical_portal_url" to "HTTPS://Portal.example/", "user_id" to "2", "push_device_id" to "7")
        assertTrue(PushBinding.delivery(portal, 2, 7, data))
        // Each triple changes exactly one of server, user or device, and each must fail.
        listOf(Triple("https://other.example", 2L, 7L), Triple(portal, 3L, 7L), Triple(portal, 2L, 8L)).forEach { (server, user, device) ->
            assertFalse(PushBinding.delivery(server, user, device, data))
        }
        // User id 0 is refused even when the payload agrees with it.
        assertFalse(PushBinding.delivery(portal, 0, 7, data + ("user_id" to "0")))
        // An unparsable portal url is refused.
        assertFalse(PushBinding.delivery(portal, 2, 7, data + ("canonical_portal_url" to "not a url")))
        // With the flag true and the fourth and seventh arguments both 4, the tap passes; a false
        // flag, or 5 against 4, fails.
        assertTrue(PushBinding.tap(portal, 2, 7, 4, true, data, 4))
        assertFalse(PushBinding.tap(portal, 2, 7, 4, false, data, 4))
        assertFalse(PushBinding.tap(portal, 2, 7, 5, true, data, 4))
    }

    @Test
    fun configureTakesOnlyCompleteFirebaseSettingsAndReplacesChangedOnes() {
        val context = RuntimeEnvironment.getApplication()
        val valid = JSONObject().put("applicationId", "1:123:android:abc").put("apiKey", "key").put("messagingSenderId", "123").put("projectId", "p")
        // Each pair breaks one key on a fresh copy of valid (an altered application id, a blank
        // key, a non-numeric sender, an empty project), and each must throw.
        listOf("applicationId" to "2:123:android:abc", "apiKey" to " ", "messagingSenderId" to "12a", "projectId" to "").forEach { (key, value) ->
            assertThrows(IllegalArgumentException::class.java) { PushRuntime.configure(context, JSONObject(valid.toString()).put(key, value)) }
        }
        // None of the rejected configurations left an app behind.
        assertTrue(FirebaseApp.getApps(context).isEmpty())
        PushRuntime.configure(context, valid)
        val first = FirebaseApp.getInstance()
        // The accepted options are stored as their exact JSON text.
        assertEquals(valid.toString(), SecureSession(context).firebaseOptions)
        PushRuntime.configure(context, valid)
        // Identical options keep the existing app instance.
        assertTrue(first === FirebaseApp.getInstance())
        // put changes valid itself; a changed project replaces the app, which now reports q.
        PushRuntime.configure(context, valid.put("projectId", "q"))
        assertEquals("q", FirebaseApp.getInstance().options.projectId)
    }

    @Test
    fun channelReadinessAndProfileDate() {
        // With a device, null availability gives Unknown and false gives Unavailable; when it is
        // true, a device gives Ready and no device gives DeviceRequired.
        assertEquals(
            listOf(ChannelReadiness.Unknown, ChannelReadiness.Unavailable, ChannelReadiness.Ready, ChannelReadiness.DeviceRequired),
            listOf(null to true, false to true, true to true, true to false).map { (available, device) -> NativePolicies.channelReadiness(available, device) },
        )
        // 23:30 UTC is already the next day in Belgrade.
        val now = Instant.parse("2024-03-09T23:30:00Z")
        val belgrade = Portal(branches = listOf(Branch(1, "Belgrade", "Europe/Belgrade", "")), userBranchId = 1)
        assertEquals(LocalDate.of(2024, 3, 10), belgrade.profileDate(now))
        // A profile time zone outranks the branch: 23:30 UTC is 18:30 in New York, still the 9th.
        assertEquals(LocalDate.of(2024, 3, 9), belgrade.copy(profileTimezone = "America/New_York").profileDate(now))
        // Without a user branch the Belgrade zone no longer applies, and the date is the 9th.
        assertEquals(LocalDate.of(2024, 3, 9), belgrade.copy(userBranchId = null).profileDate(now))
    }
}
