/*
 * Generates a PKCE code verifier from 48 random bytes and derives its unpadded base64url SHA-256
 * challenge.
 */
package com.ixtazo.mobile

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object Pkce {
    fun verifier(): String {
        val bytes = ByteArray(48)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun challenge(verifier: String): String {
        // 48 bytes encode to 64 characters, within the 43 to 128 range enforced here.
        require(verifier.matches(Regex("[A-Za-z0-9._~-]{43,128}")))
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }
}
