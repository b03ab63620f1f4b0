package com.ixtazo.mobile

import java.net.URI

object AppConnection {
    fun parse(value: String): String {
        require(value.toByteArray().size in 1..2048 && value.none { it.isWhitespace() || it.isISOControl() || it == '\\' }) { "invalid_qr" }
        val uri = try {
            URI(value)
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid_qr")
        }
        require(
            uri.scheme == "ixtazo" && uri.rawAuthority == "connect" && uri.rawPath.isNullOrEmpty() && uri.rawFragment == null
        ) { "invalid_qr" }
        val query = (uri.rawQuery ?: "").split('&').map {
            val pair = it.split('=', limit = 2)
            require(pair.size == 2) { "invalid_qr" }
            strictPercentDecode(pair[0]) to strictPercentDecode(pair[1])
        }
        require(query.size == 2 && query.map { it.first }.toSet() == setOf("", "portal") && query.single { it.first == "" }.second == "1") { "invalid_qr" }
        return ServerAddress.normalize(query.single { it.first == "portal" }.second, false)
    }


    fun compatiblePortal(protocol: String?, version: Int?, portal: String?, target: String, strict: Boolean): Boolean {
        if (!strict) return true
        val slug = try { ServerAddress.normalize(portal ?: "", false) } catch (e: Exception) { null }
        return protocol == "ixtazo.portal" && version == 1 && slug == target
    }

}
