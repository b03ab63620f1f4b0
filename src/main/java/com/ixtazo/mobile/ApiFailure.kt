/*
 * IOException carrying a status code, the server's message as its text, and an optional category,
 * title and JSON response.
 */
package com.ixtazo.mobile

import java.io.IOException
import org.json.JSONObject

class ApiFailure(
    val status: Int,
    val serverMessage: String,
    val category: String = "",
    val title: String = "",
    val response: JSONObject? = null
) : IOException(serverMessage)
