package com.ixtazo.mobile

import java.net.URI

object ServerAddress {
    /**
     * The canonical base URL of a portal: scheme and host in lower case, no query or fragment, and
     * no trailing '/'. Normalizing the result again gives it back unchanged. As in HostedLink.safe,
     * only https is accepted, and plain http only for a loopback host in a debug build.
     */
    fun normalize(value: String, debug: Boolean = BuildConfig.DEBUG): String {
        val uri = try {
            URI(value.trim())
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid_server")
        }
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        val loopback = host in setOf("localhost", "127.0.0.1", "10.0.2.2", "[::1]", "::1")
        require(
            host != null && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
                (scheme == "https" || debug && loopback && scheme == "http") &&
                (uri.port == -1 || uri.port in 1..65535)
        ) { "invalid_server" }
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return "$scheme://$host$port${uri.rawPath.orEmpty().trimEnd('/')}"
    }
}
