/*
 * Runs LiveTikramBackend against a MockWebServer that answers with CMF bodies. It checks what the
 * sign-in requests carry, what the backend keeps afterwards, and that its scoped polls restart
 * when the active context switches. Queued responses are replayed in order, so the first answers
 * the OTP request and the second answers the verification. takeRequest hands back the recorded
 * requests in that same order.
 */
package om.tikram.app.data.live

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.session.MemoryLocalStore
import om.tikram.app.data.session.MemorySessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTikramBackendTest {
    /**
     * Started at construction so that server.url can be used while the backend is built; JUnit
     * builds a new instance, and so a new server, for each test.
     */
    private val server = MockWebServer().apply { start() }

    /**
     * Encodes the object with CmfCodec and labels it with the CMF media type, so the client parses
     * the body as CMF.
     */
    private fun cmf(body: CmfObject) = MockResponse()
        .setHeader("Content-Type", CmfCodec.MEDIA_TYPE)
        .setBody(Buffer().write(CmfCodec.encode(body)))

    @After
    fun stop() = server.shutdown()

    @Test
    fun signingInSendsTheCodeThenStoresTheSessionAndItsContext() = runBlocking {
        server.enqueue(cmf(cmfObject { put("resend_after_s", 30); put("expires_in_s", 300); put("channel", "sms") }))
        server.enqueue(
            cmf(
                cmfObject {
                    put("access_token", "access-1")
                    put("refresh_token", "refresh-1")
                    put("user_id", "u-1")
                    put("device_state", "this_device")
                    put("next", "home")
                    putList("contexts", listOf("hh-1")) { id ->
                        cmfObject {
                            put("kind", "customer")
                            put("role", "owner")
                            put("household_id", id)
                            put("display_name", "Bait Salim")
                        }
                    }
                },
            ),
        )
        val sessionStore = MemorySessionStore()
        val local = MemoryLocalStore()
        val backend = LiveTikramBackend(
            baseUrl = server.url("/v1").toString(),
            session = sessionStore,
            local = local,
            keys = null,
        )

        val sent = backend.session.requestOtp("+96890000101")
        backend.session.verifyOtp("+96890000101", "123456", "customer")

        assertEquals(30, sent.resendAfterS)
        val otp = server.takeRequest()
        assertEquals("/v1/auth/otp", otp.path)
        // The backend creates the install id and keeps it in the local store under install_id; the
        // test reads it back from there and expects both request bodies to carry that value.
        val installId = local.get("install_id")
        assertEquals(
            cmfObject { put("phone", "+96890000101"); put("channel", "sms"); put("install_id", installId) },
            CmfCodec.decode(otp.body.readByteArray()),
        )
        val verify = CmfCodec.decode(server.takeRequest().body.readByteArray()) as CmfObject
        assertEquals("123456", verify.string("code"))
        assertEquals(installId, verify.string("install_id"))
        val state = backend.session.state.value
        assertTrue(state.signedIn)
        assertEquals("u-1", state.userId)
        // A device_state of this_device in the verify answer is expected to show as
        // deviceRegistered.
        assertTrue(state.deviceRegistered)
        assertEquals("access-1", sessionStore.accessToken)
        assertEquals("hh-1", backend.contexts.active.value?.householdId)
    }

    @Test
    fun switchingTheContextRestartsTheScopedPolls() = runBlocking {
        val backend = LiveTikramBackend(
            baseUrl = server.url("/v1").toString(),
            session = MemorySessionStore(),
            local = MemoryLocalStore(),
            keys = null,
        )
        // UNLIMITED capacity keeps send from suspending, so the collector never waits on the test.
        val scopes = Channel<LiveTikramBackend.PollScope>(Channel.UNLIMITED)
        val polls = launch { backend.pollScopes().collect { scopes.send(it) } }
        // Consumes the scope emitted under the starting context first, so the next receive can
        // only be a scope that came after the switch.
        scopes.receive()

        backend.contexts.switchTo(
            UserContext.fromCmf(
                cmfObject {
                    put("kind", "customer")
                    put("role", "owner")
                    put("household_id", "hh-2")
                    put("display_name", "Bait Salim")
                },
            ),
        )

        // The polls follow the new household, not the one they started under.
        val next = withTimeout(5_000) { scopes.receive() }
        // The timeout fails the test after five seconds if no new scope arrives, instead of
        // letting it hang; the household travels as the X-Household header.
        assertEquals(mapOf("X-Household" to "hh-2"), next.context.headers)
        // runBlocking waits for its child coroutines, so the collector must be cancelled before
        // the test can end.
        polls.cancel()
    }
}
