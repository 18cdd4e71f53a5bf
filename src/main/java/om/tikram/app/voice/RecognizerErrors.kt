/*
 * Turns a SpeechRecognizer error code into one trail line that keeps the number and adds a short
 * lowercase name for it.
 */
package om.tikram.app.voice

import android.speech.SpeechRecognizer

/** SpeechRecognizer error codes as the recognizer lines the feedback trail keeps. */
object RecognizerErrors {

    /**
     * The number always comes first and the name second, so a code the branches below do not name
     * still leaves its value: -1 gives "recognizer error -1 unknown".
     */
    fun line(code: Int): String = "recognizer error $code " + when (code) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network_timeout"
        SpeechRecognizer.ERROR_NETWORK -> "network"
        SpeechRecognizer.ERROR_AUDIO -> "audio"
        SpeechRecognizer.ERROR_SERVER -> "server"
        SpeechRecognizer.ERROR_CLIENT -> "client"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech_timeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "no_match"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "insufficient_permissions"
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "too_many_requests"
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "server_disconnected"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "language_not_supported"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language_unavailable"
        SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT -> "cannot_check_support"
        SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS -> "cannot_listen_to_download_events"
        else -> "unknown"
    }
}
