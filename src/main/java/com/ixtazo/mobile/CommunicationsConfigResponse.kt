package com.ixtazo.mobile

import org.json.JSONObject

/**
 * Same GET pattern as branding, also without authentication.
 */
internal suspend fun loadCommunicationsConfigResponse(client: Api): JSONObject =
    client.request("GET", "communications/config", authenticated = false)
