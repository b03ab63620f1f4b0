// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging), with
// only the members the app calls. No served firebase-messaging has onRegistered(String) (the FID
// API of 25.1.0), and FCM can't be reached here; FirebaseMessaging.register() calls onRegistered,
// and a test hands a RemoteMessage to onMessageReceived as FCM would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onRegistered(installationId: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    /** Gives an instance made by FirebaseMessaging.register() a context to work in. */
    internal fun attach(context: Context) = attachBaseContext(context)
}
