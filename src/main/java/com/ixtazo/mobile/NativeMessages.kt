/*
 * Maps known API failure texts to string resources for the message body.
 */
package com.ixtazo.mobile

object NativeMessages {
    /**
     * An empty message is treated as a server failure, and any unlisted text gives null.
     */
    fun apiFailureBody(message: String): Int? = when (message) {
        "The server could not complete the request." -> R.string.server_request_failed
        "" -> R.string.server_request_failed
        "Sign in to continue." -> R.string.sign_in_recovery
        "The invoice could not be retrieved." -> R.string.invoice_retrieval_failed
        else -> null
    }
}
