/*
 * Ties one confirmation lookup's appointment ids to an owner and a revision number.
 */
package com.ixtazo.mobile

data class ConfirmationRequest(
    val owner: PreferenceAccount,
    val appointmentIds: List<Long>,
    val revision: Long
)
