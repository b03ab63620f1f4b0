/*
 * Identifies the session a request belongs to, compared by value.
 */
package com.ixtazo.mobile

data class SessionRequest(val server: String, val generation: Long)
