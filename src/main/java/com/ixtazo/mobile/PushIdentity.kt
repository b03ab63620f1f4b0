/*
 * Identifies a push registration by server, token, locale, user, settings and generation.
 */
package com.ixtazo.mobile

data class PushIdentity(
    val server: String,
    val token: String,
    val locale: String,
    val userId: Long,
    val firebaseSettings: String,
    val generation: Long,
)
