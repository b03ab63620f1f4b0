/*
 * Pairs an appointment with its receipt and offers retry channels only when the status loaded
 * without error.
 */
package com.ixtazo.mobile

data class ConfirmationRow(
    val appointment: Appointment,
    val receipt: ConfirmationReceipt? = null,
    val statusKnown: Boolean = false,
    val statusError: Boolean = false
) {
    fun retryChannels(): List<String> =
        if (statusKnown && !statusError) receipt?.retryChannels().orEmpty() else emptyList()
}
