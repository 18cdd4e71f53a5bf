package om.tikram.app.flow

import android.Manifest
import android.app.Application
import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.Media
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.data.session.PrefsLocalStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.voice.VoiceControllerTest
import om.tikram.app.voice.VoicePrefs
import om.tikram.app.voice.VoiceState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * A voice note through the model's controller as the voice layer drives it: held, posted on the
 * fake backend's thread (after the AI consent, when the server asks for it first), and, when the
 * post fails, back in the review sheet to discard.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoiceControllerTest.Microphone::class])
class VoiceNoteTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val fake = FakeTikramBackend()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        VoicePrefs(PrefsLocalStore(app)).useBuiltIn = false
        runBlocking { fake.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
    }

    private fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            left -= 10
        }
    }

    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            idle(10)
            Thread.sleep(5)
        }
    }

    /** Holds the mic of [model] for a second and a half, then lets go. */
    private fun holdAndRelease(model: FlowModel) {
        val voice = model.voice!!
        idleUntil { voice.store != null }
        voice.down()
        idle(200)
        val file = voice.store!!.dir.listFiles { f -> f.name.endsWith(".m4a") }!!.single()
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        idle(1_300)
        voice.up()
    }

    @Test
    fun aNoteWaitsForTheAiConsentThenIsPostedOnTheThreadAndSignOutEndsTheVoiceSession() {
        val model = FlowModel(app, MemorySessionStore(), fake)
        // The describe chat the note is sent from has its thread open.
        model.threadId = runBlocking { fake.ask.householdThread().id }
        holdAndRelease(model)
        // The server refuses the note without the AI consent: it is held and the consent asked for.
        idleUntil { model.voiceConsentPending }
        assertTrue(model.consentAsk)
        assertTrue(fake.messageList.value.isEmpty())

        // The consent step gives it and resumes the note, as the nav host does once it is given.
        model.grantAiConsent { model.resumeVoiceAfterConsent() }
        idleUntil { model.voice!!.state == VoiceState.Idle && fake.messageList.value.isNotEmpty() }

        val note = fake.messageList.value.first()
        assertEquals("voice", note.kind)
        assertTrue(fake.audio.containsKey(note.mediaIds.single()))

        // Signing out ends the voice session: the store is let go and its clips leave the phone.
        val dir = model.voice!!.store!!.dir
        model.signOut {}
        idleUntil { model.voice!!.store == null && dir.listFiles().isNullOrEmpty() }
        assertNull(model.voice!!.store)
        assertTrue(dir.listFiles().isNullOrEmpty())
    }

    @Test
    fun aNoteThatCannotBeSentComesBackToReviewWhereDeleteDiscardsIt() {
        // The phone is offline: the upload never reaches the server.
        val offline = object : TikramBackend by fake {
            override val ask: AskRepository = object : AskRepository by fake.ask {
                override suspend fun uploadAudio(bytes: ByteArray, mime: String, clientMediaId: String, capturedAt: String?): Media =
                    throw IOException("offline")
            }
        }
        val model = FlowModel(app, MemorySessionStore(), offline)
        compose.setContent { TikramTheme(dark = false) { Box { VoiceLayer(model, "ak-describe") {} } } }
        holdAndRelease(model)
        idleUntil { model.voice!!.state is VoiceState.Review }

        compose.onNodeWithText("Not sent yet. Try again.").assertExists()
        compose.onNodeWithText("Delete").performClick()
        idleUntil { model.voice!!.state == VoiceState.Idle }

        assertEquals(0, model.voice!!.clipStats.first)
        assertTrue(fake.messageList.value.isEmpty())
    }
}
