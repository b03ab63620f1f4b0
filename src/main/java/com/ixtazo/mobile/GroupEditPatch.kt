/*
 * PATCHes an appointment group by id, merges the returned JSON, and returns it.
 */
package com.ixtazo.mobile

import org.json.JSONObject

internal suspend fun PortalViewModel.groupEditPatch(
    groupId: Long,
    body: JSONObject,
    cancel: Boolean,
): JSONObject {
    val result = api().request("PATCH", "appointment-groups/$groupId", body)
    mergeAppointments(result)
    // Cancelling shows no confirmation.
    if (!cancel) showConfirmationFor(result)
    return result
}
