/*
 * PATCHes one appointment by id, merges the returned JSON, and returns it.
 */
package com.ixtazo.mobile

import org.json.JSONObject

internal suspend fun PortalViewModel.editAppointmentPatch(
    appointment: Appointment,
    body: JSONObject,
    timeQuery: AppointmentTimeQuery?,
): JSONObject {
    val result = api().request("PATCH", "appointments/${appointment.id}", body)
    mergeAppointments(result)
    // A confirmation is shown only when a time query was supplied.
    if (timeQuery != null) showConfirmationFor(result)
    return result
}
