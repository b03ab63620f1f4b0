/*
 * Posts one participant body to a group's participants endpoint, passes the response to
 * mergeAppointments and showConfirmationFor, then returns it.
 */
package com.ixtazo.mobile

import org.json.JSONObject

internal suspend fun PortalViewModel.addGroupParticipantRequest(groupId: Long, body: JSONObject): JSONObject {
    val response = api().request("POST", "appointment-groups/$groupId/participants", body)
    mergeAppointments(response)
    showConfirmationFor(response)
    return response
}
