/*
 * Manages push notifications: it sets up the default Firebase app from server-supplied settings,
 * registers the installation ID with the backend, and undoes this on disable. enable and register
 * capture a PushIdentity snapshot when they start. Each asynchronous step then calls accepts again
 * and drops its result unless the permission is still held and PushBinding.current still matches
 * that snapshot to the live session. The entry points that change state synchronize on this
 * object. enable defers its work until the cleanup task left by the last disable has finished.
 */
package com.ixtazo.mobile

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object PushRuntime {
    /**
     * Holds the unregister-then-delete chain started by the latest disable, and it stays null
     * until the first disable that reaches it.
     */
    private var cleanup: Task<Void>? = null

    /**
     * Returns null when the session has no token; otherwise it copies the fields that accepts
     * later compares against the live session.
     */
    private fun identity(session: SecureSession): PushIdentity? = session.token()?.let {
        PushIdentity(
            session.server,
            it,
            session.locale,
            session.userId,
            session.firebaseOptions,
            session.pushGeneration,
        )
    }

    private fun accepts(context: Context, expected: PushIdentity): Boolean {
        // A new SecureSession is built on each call, so the check reads the stored state as it is
        // now.
        val session = SecureSession(context)
        return permission(context) &&
            PushBinding.current(expected, identity(session), session.pushEnabled)
    }

    @Synchronized
    fun configure(context: Context, settings: JSONObject) {
        val app = settings.optString("applicationId")
        val api = settings.optString("apiKey")
        val sender = settings.optString("messagingSenderId")
        val project = settings.optString("projectId")
        // An applicationId such as "1:123:android:abc" with a numeric sender passes; anything else
        // throws IllegalArgumentException, which enable catches and reports as done(false).
        require(
            app.matches(Regex("1:[0-9]+:android:[a-zA-Z0-9]+")) &&
                api.isNotBlank() &&
                sender.matches(Regex("[0-9]+")) &&
                project.isNotBlank()
        )
        // When the existing default app was built with different values, push is disabled first so
        // the cleanup runs against the old app, and then that app is deleted so it can be rebuilt
        // below.
        FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }?.let {
            val changed = it.options.applicationId != app ||
                it.options.apiKey != api ||
                it.options.projectId != project ||
                it.options.gcmSenderId != sender
            if (changed) {
                disable(context)
                it.delete()
            }
        }
        // This is checked again because the default app may have just been deleted or may never
        // have existed.
        if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApplicationId(app)
                    .setApiKey(api)
                    .setProjectId(project)
                    .setGcmSenderId(sender)
                    .build()
            )
        }
        // The saved settings let a later enable rebuild the app from session.firebaseOptions.
        SecureSession(context).firebaseOptions = settings.toString()
    }

    /**
     * Before Android 13 notifications need no runtime permission, so they count as allowed.
     */
    fun permission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    @Synchronized
    fun enable(context: Context, done: (Boolean) -> Unit) {
        val session = SecureSession(context)
        if (!permission(context) || session.firebaseOptions.isBlank() ||
            session.token() == null || session.userId <= 0
        ) return done(false)
        try {
            configure(context, JSONObject(session.firebaseOptions))
            // This is set before the snapshot is taken, so the later accepts calls see push as
            // enabled.
            session.pushEnabled = true
            val expected = identity(session) ?: return
            // The steps run in order: FCM registration, then the installation ID lookup, then
            // backend registration. Any step whose accepts check fails returns silently, so done
            // is not called for a stale snapshot.
            val operation: () -> Unit = {
                if (accepts(context, expected)) {
                    try {
                        val messaging = FirebaseMessaging.getInstance()
                        val app = FirebaseApp.getInstance()
                        val installations = FirebaseInstallations.getInstance(app)
                        messaging.setAutoInitEnabled(true)
                        messaging.register().addOnSuccessListener {
                            if (accepts(context, expected)) installations.id
                                .addOnSuccessListener { fid -> if (accepts(context, expected)) registerCaptured(context, fid, expected, done) }
                                .addOnFailureListener { if (accepts(context, expected)) done(false) }
                        }
                            .addOnFailureListener { if (accepts(context, expected)) done(false) }
                    } catch (e: Exception) {
                        if (accepts(context, expected)) done(false)
                    }
                }
            }
            // Wait for a pending unregister/delete to finish before registering again.
            cleanup?.takeIf { !it.isComplete }?.addOnCompleteListener { operation() } ?: operation()
        } catch (e: Exception) {
            done(false)
        }
    }

    /**
     * This registers the FID only if it equals the current installation ID, so an outdated ID is
     * ignored.
     */
    fun register(context: Context, fid: String, done: (Boolean) -> Unit = {}) {
        val expected = identity(SecureSession(context)) ?: return
        if (!accepts(context, expected)) return
        try {
            val app = FirebaseApp.getInstance()
            val installations = FirebaseInstallations.getInstance(app)
            installations.id.addOnSuccessListener { current ->
                if (fid == current && accepts(context, expected)) registerCaptured(context, fid, expected, done)
            }
        } catch (e: Exception) {
        }
    }

    private fun registerCaptured(
        context: Context,
        fid: String,
        expected: PushIdentity,
        done: (Boolean) -> Unit,
    ) {
        // The network request runs off the main thread, and done is always posted back to the main
        // looper.
        Thread {
            var registered = false
            if (accepts(context, expected)) {
                try {
                    val response = Api(
                        expected.server,
                        { expected.locale },
                        { expected.token },
                    ).request(
                        "POST",
                        "push-devices",
                        JSONObject()
                            .put("token", fid)
                            .put("token_type", "fid")
                            .put("platform", "android")
                            .put("device_name", Build.MODEL.take(100)),
                    )
                    // Locking PushRuntime here means storing the device ID cannot interleave with
                    // disable, notifyCurrent or notificationBinding.
                    synchronized(this) {
                        if (accepts(context, expected)) {
                            // Both {"device":{"id":7}} and {"id":7} give 7, while a device object
                            // without an id gives 0 and is rejected.
                            val id = response.optJSONObject("device")?.optLong("id")
                                ?: response.optLong("id")
                            if (id > 0) {
                                SecureSession(context).pushDeviceId = id
                                registered = true
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            Handler(Looper.getMainLooper()).post { if (accepts(context, expected)) done(registered) }
        }.start()
    }

    @Synchronized
    fun disable(context: Context) {
        val session = SecureSession(context)
        // With pushEnabled false, accepts fails for every earlier snapshot, so their pending
        // callbacks go quiet.
        session.pushEnabled = false
        session.invalidatePushBinding()
        context.getSystemService(NotificationManager::class.java).cancelAll()
        try {
            val app = FirebaseApp.getInstance()
            val messaging = FirebaseMessaging.getInstance()
            val installations = FirebaseInstallations.getInstance(app)
            messaging.setAutoInitEnabled(false)
            // If an earlier cleanup is still running, the new unregister and delete are chained
            // after it so they run in order; otherwise a new chain starts. If no Firebase app
            // exists, getInstance throws and the exception is swallowed.
            cleanup = cleanup?.takeIf { !it.isComplete }?.continueWithTask {
                messaging.unregister()
            }?.continueWithTask { installations.delete() }
                ?: messaging.unregister().continueWithTask { installations.delete() }
        } catch (e: Exception) {
        }
    }

    @Synchronized
    internal fun notifyCurrent(
        context: Context,
        expected: PushIdentity,
        deviceId: Long,
        action: () -> Unit,
    ) {
        // The action runs only while the snapshot is still accepted and the stored device ID
        // equals the given one.
        if (accepts(context, expected) && SecureSession(context).pushDeviceId == deviceId) action()
    }

    @Synchronized
    internal fun notificationBinding(context: Context): PushNotificationBinding? {
        val session = SecureSession(context)
        val identity = identity(session) ?: return null
        // Returns null when the snapshot is not accepted or no backend device ID has been stored
        // yet.
        if (!accepts(context, identity) || session.pushDeviceId <= 0) return null
        return PushNotificationBinding(identity, session.pushDeviceId)
    }
}
