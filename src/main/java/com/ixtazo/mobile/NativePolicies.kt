/*
 * Holds stateless policy checks for the mobile client; each function turns status strings, flags
 * or dates into a decision, and validReminder relies on reminderValueLimit.
 */
package com.ixtazo.mobile

import java.time.LocalDate

object NativePolicies {
    /**
     * True if the refund balance is unconfirmed or the status is outside the five settled states,
     * e.g. "pending".
     */
    fun paymentNeedsReconciliation(status: String, refundBalanceUnconfirmed: Boolean): Boolean =
        refundBalanceUnconfirmed || status !in setOf("paid", "refunded", "failed", "cancelled", "expired")

    /**
     * Unknown units give limit 0, so validReminder rejects them because 1..0 is empty.
     */
    fun reminderValueLimit(unit: String): Int = when (unit) {
        "minutes" -> 5_256_000
        "hours" -> 87_600
        "days" -> 3_650
        else -> 0
    }

    fun validReminder(rule: ReminderDraft): Boolean =
        rule.value in 1..reminderValueLimit(rule.unit) && rule.channels.isNotEmpty()

    /**
     * PayPal also requires the start to equal today and a period of 1 to 365 days.
     */
    fun automaticRenewalAvailable(
        provider: String,
        accountSupports: Boolean,
        planAllows: Boolean,
        periodDays: Int,
        start: LocalDate,
        today: LocalDate,
    ): Boolean =
        accountSupports && planAllows && provider in setOf("stripe", "square", "paypal") &&
            (provider != "paypal" || (start == today && periodDays in 1..365))

    fun channelReadiness(available: Boolean?, deviceReady: Boolean = true): ChannelReadiness =
        when (available) {
            null -> ChannelReadiness.Unknown
            false -> ChannelReadiness.Unavailable
            true -> if (deviceReady) ChannelReadiness.Ready else ChannelReadiness.DeviceRequired
        }

    fun canManageGroup(role: String, userId: Long, createdBy: Long): Boolean =
        role in setOf("owner", "manager", "receptionist") ||
            (role == "customer" && userId > 0 && userId == createdBy)
}
