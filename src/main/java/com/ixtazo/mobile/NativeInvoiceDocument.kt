/*
 * Holds invoice bytes together with their id, server, generation and user.
 */
package com.ixtazo.mobile

data class NativeInvoiceDocument(
    val id: Long,
    val bytes: ByteArray,
    val server: String,
    val generation: Long,
    val userId: Long
)
