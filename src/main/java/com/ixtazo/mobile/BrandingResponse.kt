package com.ixtazo.mobile

import org.json.JSONObject

/**
 * Plain GET of branding, passing posts = false to the request.
 */
internal suspend fun loadBrandingResponse(client: Api): JSONObject = client.request("GET", "branding", posts = false)
