/*
 * Pairs a server address with a user id to identify an account.
 */
package com.ixtazo.mobile

data class PreferenceAccount(val server: String, val userId: Long)
