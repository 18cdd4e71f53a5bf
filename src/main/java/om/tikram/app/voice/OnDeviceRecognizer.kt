package om.tikram.app.voice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.annotation.RequiresApi
import java.io.IOException
import java.util.concurrent.Executor

/**
 * The phone's on-device speech recognizer: live listening, PCM streamed in as the audio source,
 * and its language packs. Every call is made on the main thread, as SpeechRecognizer requires.
 */
class OnDeviceRecognizer(context: Context) {

    private val app = context.applicationContext
    private val main: Executor = app.mainExecutor

    /** Whether this phone has an on-device recognizer at all. */
    val available: Boolean
        get() = Build.VERSION.SDK_INT >= RecognizerPlanner.ON_DEVICE_MIN_SDK &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(app)

    /** The recognizer service's flattened component name, as the system settings hold it. */
    val servicePackage: String
        get() = DownloadWait.recognizerPackageName(
            Settings.Secure.getString(app.contentResolver, "voice_recognition_service"),
        )

    /** Listen to the microphone in [tag], reporting words as they come. */
    @RequiresApi(RecognizerPlanner.ON_DEVICE_MIN_SDK)
    fun listenLive(tag: String, cb: RecognitionCallbacks): RecognitionSession {
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
        val listener = Listener(recognizer, cb)
        recognizer.setRecognitionListener(listener)
        recognizer.startListening(intentFor(tag))
        return object : RecognitionSession {
            override fun stop() {
                if (!listener.ended) recognizer.stopListening()
            }
        }
    }

    /**
     * Recognize 16 kHz mono PCM written into the returned stream instead of the microphone
     * (`EXTRA_AUDIO_SOURCE`). [PcmStream.stop] ends the audio, after which the final words come.
     */
    @RequiresApi(RecognizerPlanner.CLIP_INPUT_MIN_SDK)
    fun streamPcm(tag: String, cb: RecognitionCallbacks): PcmStream {
        val (read, write) = ParcelFileDescriptor.createPipe()
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
        val listener = Listener(recognizer, cb) {
            // Closing the reading end unblocks a writer the recognizer stopped reading from.
            runCatching { read.close() }
        }
        recognizer.setRecognitionListener(listener)
        recognizer.startListening(
            intentFor(tag)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, read)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, Levels.TARGET_RATE),
        )
        val out = ParcelFileDescriptor.AutoCloseOutputStream(write)
        return object : PcmStream {
            @Volatile private var closed = false

            override fun write(pcm: ByteArray) {
                if (closed) return
                try {
                    out.write(pcm)
                } catch (_: IOException) {
                    // The recognizer let go of the pipe: the rest of the audio has nowhere to go.
                    closed = true
                }
            }

            override fun stop() {
                if (closed) return
                closed = true
                runCatching { out.close() }
            }
        }
    }

    /** Ask which language packs the recognizer has for [tag]; [onSupport] runs on the main thread. */
    @RequiresApi(RecognizerPlanner.CLIP_INPUT_MIN_SDK)
    fun support(tag: String, onSupport: (LanguageSupport) -> Unit) {
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
        recognizer.checkRecognitionSupport(intentFor(tag), main, object : RecognitionSupportCallback {
            override fun onSupportResult(support: RecognitionSupport) {
                recognizer.destroy()
                val installed = support.installedOnDeviceLanguages
                val pending = support.pendingOnDeviceLanguages
                onSupport(
                    LanguageSupport(
                        installed = installed,
                        pending = pending,
                        downloadable = support.supportedOnDeviceLanguages - installed.toSet() - pending.toSet(),
                    ),
                )
            }

            override fun onError(error: Int) {
                // No answer is given: the caller's wait runs out and the support stays unknown.
                recognizer.destroy()
                RecognizerTrace.failure(error)
            }
        })
    }

    /** Ask the recognizer to fetch the pack for [tag]; it arrives later, if at all. */
    @RequiresApi(RecognizerPlanner.CLIP_INPUT_MIN_SDK)
    fun download(tag: String): ModelDownload {
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
        return try {
            recognizer.triggerModelDownload(intentFor(tag))
            ModelDownload.Scheduled
        } catch (_: RuntimeException) {
            ModelDownload.Failed
        } finally {
            recognizer.destroy()
        }
    }

    private fun intentFor(tag: String) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)

    /** Turns one recognizer's callbacks into [RecognitionCallbacks], ending the session once. */
    private class Listener(
        private val recognizer: SpeechRecognizer,
        private val cb: RecognitionCallbacks,
        private val onEnded: () -> Unit = {},
    ) : RecognitionListener {
        var ended = false
            private set
        private var everRead = false

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() { everRead = true }
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) { everRead = true }
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            firstText(partialResults)?.let(cb::onPartial)
        }

        override fun onSegmentResults(segmentResults: Bundle) {
            val text = firstText(segmentResults) ?: return
            everRead = true
            val confidence = segmentResults.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.firstOrNull()
            cb.onSegment(text, confidence)
        }

        override fun onEndOfSegmentedSession() = end(0)

        override fun onResults(results: Bundle?) {
            val text = firstText(results).orEmpty()
            if (text.isNotBlank()) everRead = true
            cb.onFinal(text)
            end(0)
        }

        override fun onError(error: Int) {
            if (ended) return
            RecognizerTrace.failure(error)
            cb.onFailed(RecognizerErrors.line(error))
            end(error)
        }

        private fun end(error: Int) {
            if (ended) return
            ended = true
            cb.onEnd(error, everRead)
            recognizer.destroy()
            onEnded()
        }

        private fun firstText(bundle: Bundle?): String? =
            bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
    }
}
