/*
 * Fetches the appointment named by the request's id as raw JSON.
 */
package com.ixtazo.mobile

import org.json.JSONObject

internal suspend fun loadAppointmentLinkResponse(
    client: Api,
    request: AppointmentLinkRequest,
): JSONObject = client.request("GET", "appointments/${request.id}")
