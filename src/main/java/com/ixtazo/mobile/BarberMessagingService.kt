/*
 * Turns incoming Firebase data messages into tappable appointment notifications. A message is
 * dropped unless a current push binding exists and PushBinding.delivery accepts its server, user,
 * device and data. The payload then supplies the title, body and a MainActivity intent, and the
 * notification is posted through PushRuntime.notifyCurrent with the binding's identity and device.
 */
package com.ixtazo.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BarberMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) = PushRuntime.register(this, installationId)

    override fun onMessageReceived(message: RemoteMessage) {
        val binding = PushRuntime.notificationBinding(this) ?: return
        val identity = binding.identity
        val deviceId = binding.deviceId
        val data = message.data
        if (!PushBinding.delivery(identity.server, identity.userId, deviceId, data)) return
        // The title falls back to the app name and is cut to 180 characters, while the body
        // defaults to empty and is cut to 2,000.
        val title = (data["title"] ?: getString(R.string.app_name)).take(180)
        val body = data["body"].orEmpty().take(2_000)
        // Only positive numeric ids are kept, so "0" or "abc" give null and no deep link.
        val appointmentId = data["appointment_id"]?.toLongOrNull()?.takeIf { it > 0 }
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("push_notification", true)
            .putExtra("push_generation", identity.generation)
        listOf("canonical_portal_url", "user_id", "push_device_id").forEach { intent.putExtra(it, data[it]) }
        if (appointmentId != null) {
            intent.data = Uri.parse("ixtazo://appointment/$appointmentId")
        }
        // The request code hashes server, user, device, generation and appointment id, so
        // FLAG_UPDATE_CURRENT replaces only an intent built for the same combination.
        val pending = PendingIntent.getActivity(
            this,
            "${identity.server}:${identity.userId}:$deviceId:${identity.generation}:$appointmentId".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("appointments", getString(R.string.agenda), NotificationManager.IMPORTANCE_DEFAULT))
        val notification = Notification.Builder(this, "appointments")
            .setSmallIcon(R.drawable.ic_brand)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        PushRuntime.notifyCurrent(this, identity, deviceId) {
            try {
                // The appointment id serves as the notification id, so repeats for one appointment
                // replace each other; without one, the current clock time truncated to Int is
                // used.
                manager.notify((appointmentId ?: System.currentTimeMillis()).toInt(), notification)
            } catch (e: SecurityException) {
            }
        }
    }
}
