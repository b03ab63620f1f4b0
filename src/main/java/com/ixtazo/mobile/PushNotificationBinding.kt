/*
 * Links a push identity to a device id for delivery checks.
 */
package com.ixtazo.mobile

data class PushNotificationBinding(
    val identity: PushIdentity,
    val deviceId: Long,
)
