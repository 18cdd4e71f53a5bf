/*
 * Checks TikramClient against a MockWebServer. It covers how a CMF post is encoded and authorised,
 * how an error body becomes a TikramApiException, that a request tied to a stale auth generation
 * never leaves, that a 401 triggers one refresh and a retry, and that a conditional get
 * revalidates by ETag. Each client reads its tokens from the shared in-memory session store and
 * its context headers from a fixed X-Household map. The test can therefore inspect both on the
 * recorded requests and see the store updated after a refresh.
 */
package om.tikram.app.data.net

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.session.MemorySessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: run on the plain JVM, this test leaves android.os.Build uninitialisable for
// the Robolectric tests that follow it in the same test JVM.
@RunWith(RobolectricTestRunner::class)
class TikramClientTest {
    private val server = MockWebServer().apply { start() }
    /**
     * Starts with both tokens set, so the first request carries old-access and a refresh sends
     * old-refresh.
     */
    private val session = MemorySessionStore(accessToken = "old-access").apply { refreshToken = "old-refresh" }

    /**
     * isGenerationCurrent accepts every generation by default; only the generation test narrows
     * it.
     */
    private fun client(isGenerationCurrent: (Long) -> Boolean = { true }) = TikramClient(
        baseUrl = server.url("/v1").toString(),
        sessionStore = session,
        requestHeaders = { mapOf("X-Household" to "hh-1") },
        cacheTtlSeconds = 600,
        isGenerationCurrent = isGenerationCurrent,
    )

    private fun cmf(body: CmfObject, status: Int = 200) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", CmfCodec.MEDIA_TYPE)
        .setBody(Buffer().write(CmfCodec.encode(body)))

    @After
    fun stop() = server.shutdown()

    @Test
    fun postSendsACmfBodyWithTheSessionAndContextAndParsesTheAnswer() = runBlocking {
        server.enqueue(cmf(cmfObject { put("id", "t-1"); put("count", 3) }))

        val answer = client().post("threads", cmfObject { put("home_id", "h-9") }, idempotencyKey = "key-1").obj()

        val request = server.takeRequest()
        assertEquals("/v1/threads", request.path)
        assertEquals(cmfObject { put("home_id", "h-9") }, CmfCodec.decode(request.body.readByteArray()))
        // substringBefore drops any parameter, such as a charset, that the client may add after
        // the media type.
        assertEquals(CmfCodec.MEDIA_TYPE, request.getHeader("Content-Type")?.substringBefore(';'))
        assertEquals("Bearer old-access", request.getHeader("Authorization"))
        assertEquals("hh-1", request.getHeader("X-Household"))
        assertEquals("key-1", request.getHeader("Idempotency-Key"))
        assertEquals("t-1", answer.string("id"))
        assertEquals(3, answer.int("count"))
    }

    @Test
    fun theServersErrorBecomesATikramApiException() {
        server.enqueue(
            cmf(
                cmfObject {
                    obj("error") {
                        put("code", "validation_error")
                        put("message", "Bad phone")
                        put("field", "phone")
                    }
                },
                status = 422,
            ),
        )

        val error = assertThrows(TikramApiException::class.java) { runBlocking { client().post("auth/otp") } }

        assertEquals("validation_error", error.code)
        assertEquals(422, error.status)
        assertEquals("Bad phone", error.message)
        assertEquals("phone", error.field)
    }

    @Test
    fun aRequestBoundToAGenerationThatMovedOnIsRefusedBeforeItLeaves() {
        // Only generation 2 counts as current, so a call bound to generation 1 is refused before
        // any request is made, which requestCount 0 confirms.
        val client = client(isGenerationCurrent = { it == 2L })

        assertThrows(AuthIdentityChangedException::class.java) {
            runBlocking { client.withAuthGeneration(1L) { client.get("me") } }
        }

        assertEquals(0, server.requestCount)
    }

    @Test
    fun a401IsRefreshedOnceAndRetriedWithTheNewToken() = runBlocking {
        // The three answers are queued in the order the client is expected to use them: the 401
        // for the first attempt, the new tokens for the refresh call, and the user for the retry.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(cmf(cmfObject { put("access_token", "new-access"); put("refresh_token", "new-refresh") }))
        server.enqueue(cmf(cmfObject { put("id", "u-1") }))

        val me = client().get("me").obj()

        assertEquals("u-1", me.string("id"))
        assertEquals("Bearer old-access", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/v1/auth/refresh", refresh.path)
        assertEquals(cmfObject { put("refresh_token", "old-refresh") }, CmfCodec.decode(refresh.body.readByteArray()))
        // The retry carries the new access token, and the session store keeps that token for later
        // requests.
        assertEquals("Bearer new-access", server.takeRequest().getHeader("Authorization"))
        assertEquals("new-access", session.accessToken)
    }

    @Test
    fun aConditionalReadRevalidatesByETagAndReportsNotModified() = runBlocking {
        // The quotes are part of the ETag value and are expected back unchanged in If-None-Match.
        server.enqueue(cmf(cmfObject { put("status", "open") }).setHeader("ETag", "\"r1\""))
        server.enqueue(MockResponse().setResponseCode(304))
        val client = client()

        val first = client.get("invite-rounds/r", conditional = true)
        val second = client.get("invite-rounds/r", conditional = true)

        assertFalse(first.notModified)
        assertTrue(second.notModified)
        // The 304 has no body, yet the parsed result still holds the status from the first answer,
        // so the client must have kept the body of the 200.
        assertEquals("open", second.obj().string("status"))
        server.takeRequest()
        assertEquals("\"r1\"", server.takeRequest().getHeader("If-None-Match"))
    }
}
