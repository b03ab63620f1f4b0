/*
 * Creates the appointments notification channel at startup, then configures push only if the
 * stored session has both a server and Firebase options, catching and ignoring any exception from
 * parsing or configuring.
 */
package com.ixtazo.mobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import org.json.JSONObject

class BarberApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("appointments", getString(R.string.agenda), NotificationManager.IMPORTANCE_DEFAULT),
        )
        val session = SecureSession(this)
        if (session.server.isNotBlank() && session.firebaseOptions.isNotBlank()) {
            try {
                PushRuntime.configure(this, JSONObject(session.firebaseOptions))
            } catch (e: Exception) {
            }
        }
    }
}
