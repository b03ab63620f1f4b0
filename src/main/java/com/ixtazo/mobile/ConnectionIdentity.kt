/*
 * Identifies a connection by its server address and an optional token.
 */
package com.ixtazo.mobile

data class ConnectionIdentity(val server: String, val token: String?)
