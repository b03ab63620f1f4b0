package com.ixtazo.mobile

import java.net.URI

internal object HostedLink {
    fun safe(value: String, debug: Boolean = false): String {
        // Malformed input throws here; failed checks below throw IllegalArgumentException.
        val uri = URI(value)
        val loopback = uri.host in setOf("localhost", "127.0.0.1", "10.0.2.2", "[::1]", "::1")
        // Plain http is only accepted for loopback hosts in debug builds.
        require(uri.host != null && uri.userInfo == null && (uri.scheme == "https" || debug && loopback && uri.scheme == "http"))
        // -1 means the link gave no port.
        require(uri.port == -1 || uri.port in 1..65535)
        return uri.toASCIIString()
    }
}
