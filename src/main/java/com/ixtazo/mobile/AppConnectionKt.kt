@file:JvmName("AppConnectionKt")

package com.ixtazo.mobile

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

// Decode RFC 3986 percent-octets strictly and report malformed UTF-8.
fun strictPercentDecode(value: String): String {
    val decoded = ByteArrayOutputStream()
    var index = 0
    while (index < value.length) {
        if (value[index] == '%') {
            require(index + 2 < value.length) { "invalid_server" }
            val high = value[index + 1].digitToIntOrNull(16)
            val low = value[index + 2].digitToIntOrNull(16)
            require(high != null && low != null) { "invalid_server" }
            decoded.write(high shl 4 or low)
            index += 3
        } else {
            val codePoint = value.codePointAt(index)
            decoded.write(String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8))
            index += Character.charCount(codePoint)
        }
    }
    return try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(decoded.toByteArray()))
            .toString()
    } catch (e: Exception) {
        throw IllegalArgumentException("invalid_server")
    }
}
