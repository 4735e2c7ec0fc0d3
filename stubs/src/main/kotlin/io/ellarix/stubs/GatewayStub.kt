// Gateway stand-in (the real Ellarix gateway server cannot be had): the HTTP server serving the SDK.
package io.ellarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The app config (AppConfig) answered to a session PUT. The SDK reads [refreshRate] in milliseconds and
 * uses it only when [forceRefresh] is true. A null type set is left out of the JSON, which the SDK
 * reads as "unknown"; an empty set is sent as `[]`.
 */
data class StubAppConfig(
    val refreshRate: Int = 15_000,
    val forceRefresh: Boolean = true,
    val disabledEventTypes: Set<String>? = null,
    val acceptedEventTypes: Set<String>? = null,
) {
    /** The AppConfig JSON, e.g. `{"refreshRate":15000,"forceRefresh":true,"acceptedEventTypes":["SDK_MARK"]}`. */
    fun toJson(): JsonObject = buildJsonObject {
        put("refreshRate", refreshRate)
        put("forceRefresh", forceRefresh)
        disabledEventTypes?.let { types -> put("disabledEventTypes", JsonArray(types.map(::JsonPrimitive))) }
        acceptedEventTypes?.let { types -> put("acceptedEventTypes", JsonArray(types.map(::JsonPrimitive))) }
    }
}

/**
 * Stand-in for the Ellarix gateway: a plain HTTP server on 127.0.0.1 serving the [Route]s the SDK
 * calls, recording every request, and answering `GET /stub/requests` with the record as JSON.
 *
 * Every SDK route checks `Authorization: Bearer <token>` against [tokens] and answers 403 for
 * another or a missing token; an empty [tokens] set accepts any bearer token. Bodies that are not
 * JSON, or lack the keys the SDK always sends, get 400. Otherwise a session PUT answers 200 with
 * [appConfig] and the other routes answer 200 with `{}`. [respondNext] overrides that.
 *
 * @param port port to bind; 0 picks a free one (read it back from [port] after [start])
 */
class GatewayStub(
    port: Int = 0,
    val tokens: Set<String> = emptySet(),
    @Volatile var appConfig: StubAppConfig = StubAppConfig(),
    private val log: (String) -> Unit = ::println,
) : AutoCloseable {

    private class Canned(val status: Int, val headers: Map<String, String>, val body: String?)

    private class Reply(val status: Int, val body: String?, val headers: Map<String, String> = emptyMap())

    private val requestedPort = port
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val recorded = mutableListOf<RecordedRequest>()
    private val canned = mutableMapOf<Route, ArrayDeque<Canned>>()

    /** The bound port; only valid between [start] and [stop]. */
    val port: Int get() = server?.address?.port ?: error("gateway stub not started")

    /** `http://127.0.0.1:<port>`, the URL to give `Environment.Custom` (both gateway URLs). */
    val baseUrl: String get() = "http://$HOST:$port"

    /** Snapshot of every request received so far, oldest first. */
    val requests: List<RecordedRequest> get() = synchronized(recorded) { recorded.toList() }

    /** The recorded requests whose path contains [pathContains]. */
    fun requests(pathContains: String): List<RecordedRequest> = requests.filter { pathContains in it.path }

    /** The recorded requests that matched [route]. */
    fun requests(route: Route): List<RecordedRequest> = requests.filter { it.route == route }

    /** Forgets the recorded requests and any pending [respondNext] answers. */
    fun clear() {
        synchronized(recorded) { recorded.clear() }
        synchronized(canned) { canned.clear() }
    }

    /**
     * Makes the next [times] requests on [route] answer [status] (before any token check), with a
     * `Retry-After` header when [retryAfter] is given (e.g. "2" seconds), any other [headers] and
     * [body] (an error JSON by default).
     */
    fun respondNext(
        route: Route,
        status: Int,
        times: Int = 1,
        retryAfter: String? = null,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
    ) {
        val all = if (retryAfter != null) headers + ("Retry-After" to retryAfter) else headers
        val answer = Canned(status, all, body ?: errorJson("canned $status"))
        synchronized(canned) { repeat(times) { canned.getOrPut(route) { ArrayDeque() }.addLast(answer) } }
    }

    /** Binds 127.0.0.1 and starts serving; returns this stub. */
    @Synchronized
    fun start(): GatewayStub {
        check(server == null) { "gateway stub already started" }
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "gateway-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), requestedPort), 0).apply {
            createContext("/") { exchange -> exchange.use(::handle) }
            setExecutor(executor)
            start()
        }
        pool = executor
        return this
    }

    /** Stops serving at once; the record stays readable. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
    }

    override fun close() = stop()

    /** The record as served by `GET /stub/requests`. */
    fun requestsJson(): JsonArray = JsonArray(requests.map { it.toJson() })

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        try {
            if (path.trimEnd('/') == "/stub/requests") {
                val ok = method == "GET"
                send(exchange, Reply(if (ok) 200 else 405, if (ok) PRETTY.encodeToString(JsonElement.serializer(), requestsJson()) else errorJson("GET only")))
                return
            }
            val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
            val query = parseQuery(exchange.requestURI.rawQuery)
            val raw = exchange.requestBody.readBytes()
            val gzipped = headers["content-encoding"].equals("gzip", ignoreCase = true)
            val bytes = if (gzipped) runCatching { GZIPInputStream(raw.inputStream()).readBytes() }.getOrNull() else raw
            val contentType = headers["content-type"].orEmpty()
            val boundary = Regex("""boundary="?([^";]+)"?""").find(contentType)?.groupValues?.get(1)
            val parts = if (bytes != null && contentType.startsWith("multipart/", ignoreCase = true) && boundary != null) {
                parseMultipart(bytes, boundary)
            } else emptyList()
            val text = bytes?.takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8)
            val json = if (contentType.startsWith("multipart/", ignoreCase = true)) null
            else text?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
            val (route, pathSessionId) = matchRoute(path)

            val reply = when {
                bytes == null -> Reply(400, errorJson("body is not valid gzip"))
                else -> answer(method, route, headers["authorization"], text, json, parts)
            }
            val record = RecordedRequest(
                timeMs = System.currentTimeMillis(), method = method, path = path, query = query,
                headers = headers, route = route, sessionId = pathSessionId ?: query["sessionId"],
                gzipped = gzipped, body = text, json = json, parts = parts, status = reply.status,
            )
            synchronized(recorded) { recorded += record }
            val detail = buildList {
                add("${raw.size} B")
                if (gzipped) add("gzip -> ${bytes?.size ?: "?"} B")
                parts.forEach { add("part ${it.name}/${it.filename} ${it.size} B") }
            }.joinToString(", ")
            log("[gateway-stub] $method ${exchange.requestURI} -> ${reply.status} ($detail)")
            send(exchange, reply)
        } catch (e: IOException) {
            log("[gateway-stub] $method $path failed: $e")
        }
    }

    private fun answer(
        method: String,
        route: Route?,
        authorization: String?,
        text: String?,
        json: JsonElement?,
        parts: List<RecordedPart>,
    ): Reply {
        if (route == null) return Reply(404, errorJson("no such route"))
        if (method != route.method) return Reply(405, errorJson("${route.method} only"))
        synchronized(canned) { canned[route]?.removeFirstOrNull() }?.let { return Reply(it.status, it.body, it.headers) }
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (token == null || (tokens.isNotEmpty() && token !in tokens)) return Reply(403, errorJson("unknown token"))
        if (route == Route.UPLOAD_CRASH_REPORT) {
            return if (parts.any { it.name == "file" }) Reply(200, "{}") else Reply(400, errorJson("no file part"))
        }
        if (text != null && json == null) return Reply(400, errorJson("body is not JSON"))
        val missing = route.requiredKeys.filter { key -> (json as? JsonObject)?.containsKey(key) != true }
        if (missing.isNotEmpty()) return Reply(400, errorJson("missing $missing"))
        return if (route == Route.SESSION) Reply(200, appConfig.toJson().toString()) else Reply(200, "{}")
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun matchRoute(path: String): Pair<Route?, String?> {
        SESSION_PATH.matchEntire(path)?.let { m ->
            val route = when (m.groupValues[2]) {
                "" -> Route.SESSION
                "timeline-events" -> Route.TIMELINE_EVENTS
                "ping" -> Route.PING
                "timeline-crash-report" -> Route.TIMELINE_CRASH_REPORT
                else -> null
            }
            return route to m.groupValues[1]
        }
        return (if (path.trimEnd('/') == "/upload/crash-report") Route.UPLOAD_CRASH_REPORT else null) to null
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
            decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
        }

    /** Constants of the stand-in. */
    companion object {
        /** The only address the stand-in binds. */
        const val HOST = "127.0.0.1"

        /** The port of `Environment.Dev`, used by `main` unless told otherwise. */
        const val DEFAULT_PORT = 8080

        private val SESSION_PATH = Regex("""/api/v1/private/sessions/([^/]+)(?:/([^/]*))?/?""")
        private val PRETTY = Json { prettyPrint = true }

        private fun errorJson(message: String) = buildJsonObject { put("error", message) }.toString()
    }
}
