/*
 * Holds the server's confirmation result for one appointment and works out which delivery channels
 * can still be retried.
 */
package com.ixtazo.mobile

data class ConfirmationReceipt(
    val appointmentId: Long,
    val confirmationId: String?,
    val retryToken: String?,
    val channels: List<ConfirmationChannel>,
    val refreshAfterSeconds: Int?
) {
    fun retryChannels(): List<String> {
        // A retry needs both a confirmation id and a retry token, so without either the result is
        // empty.
        if (confirmationId.isNullOrBlank() || retryToken.isNullOrBlank()) return emptyList()
        return channels
            .filter {
                it.channel in setOf("email", "sms", "push") &&
                    it.status in setOf("failed", "partial") &&
                    it.retryable &&
                    it.retryableCount > 0 &&
                    (it.counts["failed"] ?: 0) > 0
            }
            .map { it.channel }
            .distinct()
    }
}
