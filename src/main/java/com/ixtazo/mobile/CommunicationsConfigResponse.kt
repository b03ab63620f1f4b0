package com.ixtazo.mobile

import org.json.JSONObject

/**
 * Same GET pattern as branding, also with posts = false.
 */
internal suspend fun loadCommunicationsConfigResponse(client: Api): JSONObject =
    client.request("GET", "communications/config", posts = false)
