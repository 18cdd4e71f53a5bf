/*
 * Exercises VoiceController on Robolectric's main looper. A shadowed MediaRecorder writes known
 * audio on start, the metadata retriever is told each clip's duration, and a fake sender records
 * every attempt and can be made to fail. The tests press, slide and release the mic, step the
 * looper in 10 ms slices while noting each state change, and wait on wall-clock time for work that
 * runs off the main thread.
 */
package om.tikram.app.voice

import android.Manifest
import android.app.Application
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.session.PrefsLocalStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * A hold on the mic, through the controller's recorder, store and sender. The built-in
 * recognizer is switched off, so the clip is recorded by MediaRecorder and sent without words.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoiceControllerTest.Microphone::class])
class VoiceControllerTest {
    /** MediaRecorder with a microphone: a started recording has audio in its file. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        override fun start() {
            super.start()
            // Writes the audio as recording starts, so the clip file holds the 4,000 bytes of
            // AUDIO that the send test compares byte for byte.
            File(outputPath).writeBytes(AUDIO)
        }
    }

    private companion object {
        val AUDIO = ByteArray(4_000) { it.toByte() }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Controller work runs on the main looper that idle steps. SupervisorJob keeps one failed
     * child from cancelling the rest, and tearDown cancels everything.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** What the sender was handed, one entry per attempt. */
    private val sent = mutableListOf<Triple<ClipMeta, ByteArray, String>>()
    /**
     * How many of the next sends throw: the sender checks failSends-- > 0, so a value of 1 fails
     * the first call and lets the second through.
     */
    private var failSends = 0

    private lateinit var voice: VoiceController
    private val states = mutableListOf<String>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        VoicePrefs(PrefsLocalStore(app)).useBuiltIn = false
        // Built over a signed-in session. The sender notes the state before it may throw and
        // answers media-N, where N counts every attempt so far, failed ones included. fetchMedia
        // errors if anything calls it.
        voice = VoiceController(
            app,
            scope,
            MutableStateFlow(SessionState(signedIn = true, verifiedUserId = "user-1", authGeneration = 3)),
            sender = { clip, bytes, text, _, _ ->
                sent += Triple(clip, bytes, text)
                note()
                if (failSends-- > 0) throw java.io.IOException("offline")
                "media-${sent.size}"
            },
            fetchMedia = { error("no fetch in this test") },
        )
        idle(0)
    }

    @After
    fun tearDown() = scope.cancel()

    /** Runs the main looper for [ms] of clock time, noting each state the controller passed. */
    private fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        // Runs at least once, so idle(0) still runs the tasks due now. For example, 25 ms runs as
        // steps of 10, 10 and 5, with a note after each.
        do {
            val step = minOf(left, 10L)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
            note()
        } while (left > 0)
    }

    private fun note() {
        val name = voice.state::class.simpleName!!
        // Only changes are kept, so the list shows the order of states, not how long each one
        // lasted.
        if (states.lastOrNull() != name) states += name
    }

    /** Waits for the clip's decoding and upload, which run off the main thread. */
    private fun idleUntil(done: () -> Boolean) {
        // A ten-second wall-clock limit, because the background work does not follow the looper's
        // clock.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            idle(10)
            Thread.sleep(5)
        }
    }

    /** Holds the mic for [holdMs], then lets go. */
    private fun holdAndRelease(holdMs: Long) {
        voice.down()
        idle(200)
        // By 200 ms the recording has begun and its .m4a file is the only one in the store; the
        // retriever is then told the file lasts holdMs. holdMs must be at least 200, because 200
        // ms of it is already spent.
        val file = voice.store!!.dir.listFiles { f -> f.name.endsWith(".m4a") }!!.single()
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "$holdMs")
        idle(holdMs - 200)
        voice.up()
        note()
    }

    @Test
    fun aHoldIsRecordedStoredAndSentOnRelease() {
        holdAndRelease(1_500)
        idleUntil { voice.state == VoiceState.Idle }

        // The sender notes the state it is called in.
        assertEquals(listOf("Idle", "Arming", "Recording", "Stopping", "Sending", "Idle"), states)
        val (meta, bytes, text) = sent.single()
        assertArrayEquals(AUDIO, bytes)
        assertEquals("", text)
        assertEquals(1_500L, meta.durationMs)
        // The store keeps the sent clip with the server's media id.
        val stored = voice.store!!.meta(meta.id)!!
        assertEquals("media-1", stored.mediaId)
        assertTrue(stored.sentAt != null)
    }

    @Test
    fun aReleaseUnderASecondKeepsNoClip() {
        voice.down()
        idle(600)
        assertTrue(voice.state is VoiceState.Recording)
        voice.up()
        idle(10)

        // 600 ms is under a second, so the release ends in TooShort and the file is removed.
        assertTrue(voice.state is VoiceState.TooShort)
        assertTrue(voice.store!!.dir.listFiles { f: File -> f.name.endsWith(".m4a") }!!.isEmpty())
        assertTrue(sent.isEmpty())
    }

    @Test
    fun undoingASlideToCancelBringsTheClipBackToReviewUnsent() {
        voice.down()
        idle(200)
        val file = voice.store!!.dir.listFiles { f -> f.name.endsWith(".m4a") }!!.single()
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        idle(1_300)
        // A horizontal slide during recording, which takes the controller to Cancelled.
        voice.move(120f, 0f)
        idleUntil { voice.state is VoiceState.Cancelled }

        voice.undo()
        idle(10)

        assertTrue(voice.state is VoiceState.Review)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun aNewerPhoneWhereBothLiveRoutesFailedIsToldItHasNoLiveTranscript() {
        val facts = RecognizerFacts(
            builtInOn = true,
            sdk = RecognizerPlanner.CLIP_INPUT_MIN_SDK,
            onDeviceAvailable = true,
            serviceBroken = false,
            clipInputWorks = false,
            liveWorks = false,
        )

        // With the built-in recognizer on and the SDK new enough, but both clip input and live
        // recognition failing, the plan is Off with NotOnThisPhone.
        assertEquals(RecognizerPlan.Off(OffReason.NotOnThisPhone), RecognizerPlanner.plan(facts))
    }

    @Test
    fun aFailedSendIsRetriedOnceOnItsOwn() {
        failSends = 1
        holdAndRelease(1_500)
        idleUntil { voice.state is VoiceState.Review }

        val review = voice.state as VoiceState.Review
        assertTrue(review.sendFailed && review.autoSend)
        idle(4_000)
        idleUntil { voice.state == VoiceState.Idle }

        assertEquals(2, sent.size)
        // Both attempts carry the same clip id, so the retry resent the stored clip rather than a
        // new recording.
        assertEquals(sent[0].first.id, sent[1].first.id)
        assertEquals(VoiceState.Idle, voice.state)
    }
}
