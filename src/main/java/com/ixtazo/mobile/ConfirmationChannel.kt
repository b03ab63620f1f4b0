/*
 * Value record for a channel's status, retry flag and keyed counts.
 */
package com.ixtazo.mobile

data class ConfirmationChannel(
    val channel: String,
    val status: String,
    val retryable: Boolean,
    val counts: Map<String, Int>,
    val retryableCount: Int,
)
