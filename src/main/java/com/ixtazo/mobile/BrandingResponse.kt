package com.ixtazo.mobile

import org.json.JSONObject

/**
 * Plain GET of branding, sent without authentication.
 */
internal suspend fun loadBrandingResponse(client: Api): JSONObject = client.request("GET", "branding", authenticated = false)
