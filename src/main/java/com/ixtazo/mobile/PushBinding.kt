/*
 * Decides whether push registrations, deliveries and notification taps belong to the current
 * account. A delivery matches only when its portal URL, user and device fields equal the expected
 * values, and a tap also needs sign-in and an equal generation.
 */
package com.ixtazo.mobile

object PushBinding {
    fun current(expected: PushIdentity, actual: PushIdentity?, enabled: Boolean): Boolean =
        enabled && expected == actual && expected.userId > 0

    fun delivery(
        server: String,
        userId: Long,
        deviceId: Long,
        data: Map<String, String>,
    ): Boolean {
        if (userId <= 0 || deviceId <= 0) return false
        return try {
            // A missing field fails the comparison, and any exception during normalization counts
            // as a mismatch.
            ServerAddress.normalize(data["canonical_portal_url"].orEmpty()) == server &&
                data["user_id"]?.toLongOrNull() == userId &&
                data["push_device_id"]?.toLongOrNull() == deviceId
        } catch (_: Exception) {
            false
        }
    }

    fun tap(
        server: String,
        userId: Long,
        deviceId: Long,
        generation: Long,
        signedIn: Boolean,
        data: Map<String, String>,
        notificationGeneration: Long,
    ): Boolean = signedIn && notificationGeneration == generation &&
        delivery(server, userId, deviceId, data)
}
