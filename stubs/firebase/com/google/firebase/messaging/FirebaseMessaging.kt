// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging), with only the
// members the app calls. No served firebase-messaging has register()/unregister() (the FID API of
// 25.1.0), and the push host (FCM) can't be reached here, so nothing goes over the network: the
// installation id is handed straight to the app's messaging service, as FCM does once registered.
package com.google.firebase.messaging

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    /** Auto-init would fetch a token from FCM; with no FCM here the flag has nothing to switch. */
    fun setAutoInitEnabled(enabled: Boolean) {}

    /**
     * Calls onRegistered(installation id) on the service the manifest registers for
     * MESSAGING_EVENT. The service is instantiated directly on the app context rather than
     * started by the system.
     */
    fun register(): Task<Void> {
        val context = app.applicationContext
        val id = FirebaseInstallations.getInstance(app).id.result
        context.packageManager
            .queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0)
            .firstOrNull()?.serviceInfo?.name?.let { name ->
                (Class.forName(name).getDeclaredConstructor().newInstance() as FirebaseMessagingService)
                    .apply { attach(context) }
                    .onRegistered(id)
            }
        return Tasks.forResult<Void>(null)
    }

    /** There is no FCM registration to drop, so this completes at once. */
    fun unregister(): Task<Void> = Tasks.forResult<Void>(null)

    companion object {
        /** Like the real one, this throws IllegalStateException when no default FirebaseApp exists. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
