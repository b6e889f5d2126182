/*
 * Stand-in for the servers the app talks to, which cannot be reached here: one small HTTP server
 * on this machine that answers from its own data set in stubs/server/data. Started by the tests
 * and by the README's run command, which point the app's bilitools.server setting at it.
 * Release server: the newest release (GitHub's JSON shape), its page and its APK's bytes. The
 * video site's web API, CDN and images: MediaRoutes.kt; its sign-in and watch history:
 * SignInRoutes.kt.
 */
package com.dorvinia.bilitools.stubserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class StubServer private constructor(private val data: File, port: Int) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    internal val json = Moshi.Builder().build().adapter(Any::class.java)
    private val routes = mutableListOf<Pair<Regex, (HttpExchange, MatchResult) -> Unit>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The signed-in session a request's cookie names, or null. */
    internal var sessionOf: (HttpExchange) -> String? = { null }

    init {
        mediaRoutes(data)
        signInRoutes(data)
        route("/repos/[^/]+/[^/]+/releases/latest") { exchange, _ -> sendJson(exchange, 200, releaseJson(newestRelease())) }
        route("/releases/tag/v([^/]+)") { exchange, match ->
            val release = release(match.groupValues[1]) ?: return@route notFound(exchange)
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>${release["title"]}</h1><pre>${release["notes"]}</pre></body></html>".toByteArray())
        }
        route("/releases/download/v([^/]+)/([^/]+)") { exchange, match ->
            val apk = release(match.groupValues[1])?.let { apkOf(it) }
            if (apk == null || apk["name"] != match.groupValues[2]) return@route notFound(exchange)
            send(exchange, 200, "application/vnd.android.package-archive", generatedBytes(apk["name"] as String, (apk["size"] as Double).toInt()))
        }
        server.createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path
                val hit = routes.firstNotNullOfOrNull { (regex, handler) -> regex.matchEntire(path)?.let { handler to it } }
                if (hit == null) notFound(exchange) else hit.first(exchange, hit.second)
            }
        }
    }

    fun stop() = server.stop(0)

    internal fun route(pattern: String, handler: (HttpExchange, MatchResult) -> Unit) {
        routes += Regex(pattern) to handler
    }

    @Suppress("UNCHECKED_CAST")
    private fun releases(): List<Map<String, Any?>> =
        json.fromJson(File(data, "releases.json").readText()) as List<Map<String, Any?>>

    private fun release(version: String) = releases().firstOrNull { it["version"] == version }

    private fun newestRelease() = releases().maxWith { a, b -> compareVersions(a["version"] as String, b["version"] as String) }

    @Suppress("UNCHECKED_CAST")
    private fun apkOf(release: Map<String, Any?>) = release["apk"] as Map<String, Any?>?

    private fun releaseJson(release: Map<String, Any?>): Map<String, Any?> {
        val tag = "v${release["version"]}"
        return mapOf(
            "tag_name" to tag,
            "name" to release["title"],
            "html_url" to "$baseUrl/releases/tag/$tag",
            "body" to release["notes"],
            "assets" to listOfNotNull(apkOf(release)?.let { apk ->
                mapOf(
                    "name" to apk["name"],
                    "size" to (apk["size"] as Double).toLong(),
                    "browser_download_url" to "/releases/download/$tag/${apk["name"]}",
                )
            }),
        )
    }

    internal fun sendJson(exchange: HttpExchange, status: Int, body: Any?) =
        send(exchange, status, "application/json; charset=utf-8", json.toJson(body).toByteArray())

    internal fun notFound(exchange: HttpExchange) = sendJson(exchange, 404, mapOf("message" to "Not Found"))

    internal fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        /** Starts the server on [port] (0: any free port) of the loopback address. */
        fun start(port: Int = 0, data: File = File("stubs/server/data")): StubServer =
            StubServer(data, port).also { it.server.start() }

        /** [size] bytes that repeat [seed], so a download can be checked byte for byte. */
        fun generatedBytes(seed: String, size: Int): ByteArray {
            val pattern = seed.toByteArray()
            return ByteArray(size) { pattern[it % pattern.size] }
        }

        private fun compareVersions(a: String, b: String): Int {
            val left = a.split('.').map(String::toInt)
            val right = b.split('.').map(String::toInt)
            return (0 until maxOf(left.size, right.size))
                .map { left.getOrElse(it) { 0 }.compareTo(right.getOrElse(it) { 0 }) }
                .firstOrNull { it != 0 } ?: 0
        }
    }
}
