// Stand-in for the business's portal server: a small HTTPS server on loopback that answers the
// app's mobile API (/api/mobile/...), the stored images (/storage/...), the social provider's
// authorization page and the hosted payment page, all from the in-memory StubState.
package com.ixtazo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.time.DateTimeException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/**
 * TLS comes from the PKCS12 keystore named by the system properties stub.keystore and
 * stub.keystore.password; the seed from stub.seed.
 */
class StubServer(seed: String = System.getProperty("stub.seed") ?: "stubs/server/seed.json") {
    val state = StubState(JSONObject(File(seed).readText()))
    private var http: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** The base URL typed into the app's connect screen. */
    val address: String get() = "https://127.0.0.1:${checkNotNull(http) { "The stub server is not started." }.address.port}"

    /** The QR code / deep link that connects the app to this server. */
    fun connectLink(): String = "ixtazo://connect?=1&portal=" + URLEncoder.encode(address, "UTF-8")

    fun start(port: Int = 0): StubServer {
        val password = System.getProperty("stub.keystore.password").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("stub.keystore") ?: error("Set -Dstub.keystore to the stub's PKCS12 keystore.")).use { load(it, password) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        executor = Executors.newCachedThreadPool()
        http = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try { respond(exchange, answer(exchange)) } finally { exchange.close() }
            }
            setExecutor(executor)
            start()
        }
        state.base = address
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
    }

    private fun answer(exchange: HttpExchange): Reply = try {
        synchronized(state) {
            state.settle()
            dispatch(exchange)
        }
    } catch (failure: Failure) {
        ok(failure.extra.put("message", failure.message), failure.status)
    } catch (invalid: Exception) {
        if (invalid is JSONException || invalid is DateTimeException || invalid is NumberFormatException) {
            ok(JSONObject().put("message", "The given data was invalid."), 422)
        } else {
            invalid.printStackTrace()
            ok(JSONObject().put("message", "The stub failed: $invalid"), 500)
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val override = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")
        val method = if (exchange.requestMethod == "POST" && override == "PATCH") "PATCH" else exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val raw = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = state.tokens[token]?.let { state.user(it.userId) }
        if (path.startsWith("/api/mobile/")) {
            val rest = path.removePrefix("/api/mobile/")
            state.locale = exchange.requestHeaders.getFirst("X-App-Locale").orEmpty()
            for (route in routes) {
                if (route.method != method) continue
                val match = route.pattern.matchEntire(rest) ?: continue
                if (route.auth && user == null) fail(401, "Sign in to continue.")
                val body = if (contentType.startsWith("application/json") && raw.isNotEmpty()) JSONObject(raw.decodeToString()) else JSONObject()
                return route.handle(state, Call(user, token, match.groupValues.drop(1), query, body, raw, contentType))
            }
            fail(404, "Not found.")
        }
        if (method != "GET") return Reply(405)
        Regex("/storage/avatars/(\\d+)-(\\d+)\\.\\w+").matchEntire(path)?.let { m ->
            val owner = state.users.find { it.id == m.groupValues[1].toLong() && it.avatar?.version == m.groupValues[2].toInt() }
            if (user == null) return Reply(401)
            return owner?.avatar?.let { Reply(200, it.bytes, it.mime) } ?: Reply(404)
        }
        if (path == "/storage/branding/logo.png") return Reply(200, state.logo, "image/png")
        // The social provider stand-in approves at once and sends the browser back to the app.
        if (path == "/social/authorize") {
            val request = state.socialRequests[query["request_id"]]?.takeIf { !it.used } ?: return page(404, "Unknown sign-in request.")
            request.code = hex(32)
            return Reply(302, location = "ixtazo://auth/callback?code=${request.code}&request_id=${request.id}")
        }
        Regex("/pay/(\\d+)").matchEntire(path)?.let { m ->
            val payment = state.payments.find { it.id == m.groupValues[1].toLong() } ?: return page(404, "Unknown payment.")
            return page(200, "${state.business.name}: payment ${payment.id} of %d.%02d ${payment.currency} is ${payment.status}. This test page takes no payment."
                .format(payment.amountMinor / 100, payment.amountMinor % 100))
        }
        return Reply(404)
    }

    private fun page(status: Int, text: String) =
        Reply(status, "<!doctype html><title>${state.business.name}</title><p>$text</p>".toByteArray(), "text/html; charset=utf-8")

    private fun respond(exchange: HttpExchange, reply: Reply) {
        println("${exchange.requestMethod} ${exchange.requestURI.rawPath} -> ${reply.status}")
        reply.location?.let { exchange.responseHeaders.set("Location", it) }
        if (reply.bytes.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
            return
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
        exchange.responseBody.write(reply.bytes)
    }
}

/** Serves until killed: `StubServerKt [port]` (default 8443), with the same system properties as StubServer. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toInt() ?: 8443)
    println("Portal stub at ${server.address}")
    println("Connect link: ${server.connectLink()}")
}
