/*
 * Keeps an in-memory ring of the last 20 outbound HTTP calls and supplies an OkHttp client that
 * fills it. Recorder, added as an interceptor, adds a request id if absent and reduces the path to
 * a route template. It then times the call and records a NetCall on success or on IOException
 * before rethrowing. record, calls and clear synchronize on the object, so interceptor threads and
 * readers see a consistent ring.
 */
package om.tikram.app.feature.feedback

import java.io.IOException
import java.util.UUID
import kotlin.collections.ArrayDeque
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import om.tikram.app.data.net.TikramClient

/**
 * Rotating ring of recent outbound requests: method, route template, status,
 * latency, request id and error class; no bodies or query strings.
 */
object FeedbackNet {
    /**
     * Once full, each new record evicts the oldest entry.
     */
    const val CAPACITY = 20
    const val HEADER = "X-Request-Id"

    private val ring = ArrayDeque<NetCall>()

    /**
     * Returns a snapshot copy, so callers can iterate while recording continues.
     */
    @Synchronized
    fun calls(): List<NetCall> = ring.toList()

    @Synchronized
    fun record(call: NetCall) {
        ring.addLast(call)
        while (ring.size > CAPACITY) ring.removeFirst()
    }

    @Synchronized
    fun clear() = ring.clear()

    /** Random request id: a UUID without dashes. */
    fun newRequestId(): String = UUID.randomUUID().toString().replace("-", "")

    /** Base client plus the recorder. */
    fun httpClient(): OkHttpClient = TikramClient.defaultHttpClient()
        .newBuilder()
        .addInterceptor(Recorder)
        .build()

    object Recorder : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            // A caller-supplied id is kept; otherwise a fresh one is attached, so the id sent
            // matches the one recorded.
            val requestId = original.header(HEADER) ?: newRequestId()
            val request = if (original.header(HEADER) == null) {
                original.newBuilder().header(HEADER, requestId).build()
            } else {
                original
            }
            // Only the path goes through RouteTemplate, so query strings never enter the ring.
            val route = RouteTemplate.of(request.url.encodedPath)
            // Timing starts before proceed, so latency covers the rest of the chain up to the
            // response headers, not body reading.
            val started = System.currentTimeMillis()
            return try {
                val response = chain.proceed(request)
                // Any HTTP status, including 4xx and 5xx, is recorded on this path.
                record(
                    NetCall(
                        atMs = started,
                        method = request.method,
                        route = route,
                        status = response.code,
                        latencyMs = System.currentTimeMillis() - started,
                        // Prefer the id the server echoes; fall back to ours.
                        requestId = response.header(HEADER) ?: requestId,
                    ),
                )
                response
            } catch (e: IOException) {
                // Status 0 marks a transport failure, and the error keeps only the exception class
                // name.
                record(
                    NetCall(
                        atMs = started,
                        method = request.method,
                        route = route,
                        status = 0,
                        latencyMs = System.currentTimeMillis() - started,
                        requestId = requestId,
                        error = e.javaClass.simpleName,
                    ),
                )
                // Rethrown so the caller still sees the failure after it is recorded.
                throw e
            }
        }
    }
}
