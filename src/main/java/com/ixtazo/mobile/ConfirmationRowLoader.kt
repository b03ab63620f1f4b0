/*
 * Fetches one appointment's confirmation from the API and parses it into a ConfirmationRow.
 */
package com.ixtazo.mobile

class ConfirmationRowLoader(
    private val client: Api,
    private val id: Long,
) {
    fun load(): ConfirmationRow =
        parseAppointmentConfirmation(
            client.request("GET", "appointments/$id/confirmation"),
            id,
        )
}
