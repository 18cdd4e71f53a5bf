/*
 * Stand-in for the app's server (not the real one): a plain JDK HTTP server on this machine's
 * loopback address that answers the live client (LiveTikramBackend over TikramClient) for the calls
 * it makes from launch through sign-in and the onboarding steps. Bodies go both ways in CMF through
 * the app's own codec; a call it does not serve is answered as the API answers an unknown route.
 * The state it keeps lives in StandInAccounts and StandInPinResets; the calls it serves are listed
 * in StandInRoutes.
 */
package om.tikram.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfValue
import om.tikram.app.data.cmf.cmfObject

/** A refusal, answered as the API answers one: the status and `{error: {code, message, ...}}`. */
class Refusal(
    val status: Int,
    val code: String,
    message: String,
    val field: String? = null,
    val details: CmfObject? = null,
) : Exception(message)

/** One request as a route sees it: its path parameters, its CMF body and its headers. */
class Call(
    val params: List<String>,
    val body: CmfObject,
    private val headers: Map<String, String>,
) {
    /** A request header, by its name in any case. */
    fun header(name: String): String? = headers[name.lowercase()]

    /** The bearer token the request carries, if any. */
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()
}

/** A served call: its method, its path under the base path with `{}` for each parameter. */
class Route(val method: String, val path: String, val answer: (Call) -> CmfValue?) {
    private val parts = path.split('/')

    /** The parameters when [segments] fit this route's path, or null. */
    fun match(segments: List<String>): List<String>? {
        if (segments.size != parts.size) return null
        val params = mutableListOf<String>()
        for ((part, segment) in parts.zip(segments)) {
            if (part == "{}") params += segment else if (part != segment) return null
        }
        return params
    }
}

/**
 * The stand-in on [port] of the loopback address (0 picks a free one), serving under [basePath].
 * Every answer names [minClient] and [latestClient], the client versions it accepts and offers.
 */
class StandInServer(
    port: Int = 0,
    private val basePath: String = "/v1",
    minClient: Int = 600,
    latestClient: Int = 600,
    fixedCode: String? = null,
    private val log: (String) -> Unit = ::println,
) {
    val accounts = StandInAccounts(log, fixedCode)
    private val routes = standInRoutes(accounts, StandInPinResets(accounts, log), minClient, latestClient)
    private val versionHeaders = mapOf(
        "X-Min-Client-Version" to minClient.toString(),
        "X-Latest-Client-Version" to latestClient.toString(),
    )
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        executor = this@StandInServer.executor
    }

    val port: Int get() = http.address.port

    /** The base URL the client is given: `-Dtikram.baseUrl=` this. */
    val baseUrl: String get() = "http://127.0.0.1:$port$basePath"

    fun start(): StandInServer = apply { http.start() }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val (status, body) = try {
            val segments = path.removePrefix(basePath).trim('/').split('/')
            if (!path.startsWith("$basePath/")) throw unknownRoute(method, path)
            val (route, params) = routes.firstNotNullOfOrNull { route ->
                route.match(segments)?.takeIf { route.method == method }?.let { route to it }
            } ?: throw unknownRoute(method, path)
            val headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() }
            val value = route.answer(Call(params, readBody(exchange.requestBody.readBytes()), headers))
            (if (value == null) 204 else 200) to value
        } catch (refused: Refusal) {
            refused.status to cmfObject {
                obj("error") {
                    put("code", refused.code)
                    put("message", refused.message)
                    put("field", refused.field)
                    put("details", refused.details)
                }
            }
        } catch (e: Exception) {
            log("stand-in: $method $path failed: $e")
            500 to cmfObject { obj("error") { put("code", "internal"); put("message", e.toString()) } }
        }
        log("stand-in: $method $path -> $status")
        versionHeaders.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val bytes = CmfCodec.encode(body)
        exchange.responseHeaders.add("Content-Type", CmfCodec.MEDIA_TYPE)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // An empty body reads as an empty object; one that is not CMF, or not an object, is refused.
    private fun readBody(bytes: ByteArray): CmfObject {
        if (bytes.isEmpty()) return CmfObject.EMPTY
        return try {
            CmfCodec.decodeObject(bytes)
        } catch (e: Exception) {
            throw Refusal(400, "cmf_malformed", "The body is not a CMF object: ${e.message}")
        }
    }

    private fun unknownRoute(method: String, path: String) = Refusal(404, "not_found", "No route $method $path")
}

/**
 * Starts the stand-in on `-Dstandin.port` (8080) and serves until the process is stopped.
 * `-Dstandin.code` makes every sign-in code that one, for a start command whose steps type it.
 */
fun main() {
    val server = StandInServer(
        port = System.getProperty("standin.port")?.toIntOrNull() ?: 8080,
        minClient = System.getProperty("standin.minClient")?.toIntOrNull() ?: 600,
        latestClient = System.getProperty("standin.latestClient")?.toIntOrNull() ?: 600,
        fixedCode = System.getProperty("standin.code")?.takeIf { it.matches(Regex("""\d{6}""")) },
    ).start()
    println("stand-in: serving ${server.baseUrl} (sign-in and PIN reset codes are written here, as an SMS gateway would send them)")
    Thread.currentThread().join()
}
