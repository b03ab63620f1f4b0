package com.ixtazo.mobile

/**
 * A period of the day, start and end kept as the server's text.
 */
data class AgeHours(val start: String, val end: String)
