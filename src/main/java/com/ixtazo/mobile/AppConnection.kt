/*
 * Turns a connection QR string into a normalized portal address, and checks a portal's announced
 * protocol, version and address against an expected target. parse signals rejection with
 * IllegalArgumentException("invalid_qr"). A badly encoded query part lets strictPercentDecode's
 * invalid_server escape from parse instead.
 */
package com.ixtazo.mobile

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object AppConnection {
    fun parse(value: String): String {
        // Caps the UTF-8 length at 2048 bytes and rejects whitespace, control characters and
        // backslashes before URI parsing sees them.
        require(value.toByteArray().size in 1..2048 && value.none { it.isWhitespace() || it.isISOControl() || it == '\\' }) { "invalid_qr" }
        val uri = try {
            URI(value)
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid_qr")
        }
        require(
            uri.scheme == "ixtazo" && uri.rawAuthority == "connect" && uri.rawPath.isNullOrEmpty() && uri.rawFragment == null
        ) { "invalid_qr" }
        // A missing query becomes one empty part with no '=', which fails the pair check.
        val query = (uri.rawQuery ?: "").split('&').map {
            val pair = it.split('=', limit = 2)
            require(pair.size == 2) { "invalid_qr" }
            strictPercentDecode(pair[0]) to strictPercentDecode(pair[1])
        }
        // Exactly two parameters are allowed, an unnamed one equal to 1 plus portal, e.g.
        // ?=1&portal=x; a repeated key fails the set check.
        require(query.size == 2 && query.map { it.first }.toSet() == setOf("", "portal") && query.single { it.first == "" }.second == "1") { "invalid_qr" }
        return ServerAddress.normalize(query.single { it.first == "portal" }.second, false)
    }


    fun compatiblePortal(protocol: String?, version: Int?, portal: String?, target: String, strict: Boolean): Boolean {
        // Non-strict mode accepts any portal without reading the fields.
        if (!strict) return true
        // A portal that normalize rejects becomes null and so never equals target.
        val slug = try { ServerAddress.normalize(portal ?: "", false) } catch (e: Exception) { null }
        return protocol == "ixtazo.portal" && version == 1 && slug == target
    }

}

// Decode RFC 3986 percent-octets strictly and report malformed UTF-8.
fun strictPercentDecode(value: String): String {
    val decoded = ByteArrayOutputStream()
    var index = 0
    while (index < value.length) {
        if (value[index] == '%') {
            // Two characters must follow %, so a trailing "%" or "%A" throws.
            require(index + 2 < value.length) { "invalid_server" }
            val high = value[index + 1].digitToIntOrNull(16)
            val low = value[index + 2].digitToIntOrNull(16)
            require(high != null && low != null) { "invalid_server" }
            // The hex pair becomes one byte, e.g. %2F gives 0x2F.
            decoded.write(high shl 4 or low)
            index += 3
        } else {
            val codePoint = value.codePointAt(index)
            // Literal characters are re-encoded as UTF-8 to share the byte buffer, and codePointAt
            // keeps surrogate pairs whole.
            decoded.write(String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8))
            index += Character.charCount(codePoint)
        }
    }
    return try {
        // REPORT makes invalid sequences such as a lone %C3 throw instead of yielding replacement
        // characters.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(decoded.toByteArray()))
            .toString()
    } catch (e: Exception) {
        throw IllegalArgumentException("invalid_server")
    }
}
