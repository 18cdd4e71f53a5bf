package om.tikram.app.voice

/**
 * Translates the error code of a finished read into an outcome, taking [words] into account —
 * several codes are treated as [RecognitionOutcome.Done] if words were heard. When the recognizer
 * never read any audio ([everRead] false) and heard no words, the result is
 * [RecognitionOutcome.ClipInputIgnored] whatever the error code.
 */
fun clipResultOf(error: Int, words: Boolean, everRead: Boolean): RecognitionOutcome {
    // Words turn every code into Done except 12 and 13, which stay LanguageMissing even with
    // words.
    val base = when (error) {
        // 6 = ERROR_SPEECH_TIMEOUT, 7 = ERROR_NO_MATCH.
        6, 7 -> if (words) RecognitionOutcome.Done else RecognitionOutcome.NoSpeech

        // 8 = ERROR_RECOGNIZER_BUSY, 10 = ERROR_TOO_MANY_REQUESTS. If words were heard, keep them.
        8, 10 -> if (words) RecognitionOutcome.Done else RecognitionOutcome.Busy

        // 12 = ERROR_LANGUAGE_NOT_SUPPORTED, 13 = ERROR_LANGUAGE_UNAVAILABLE.
        12, 13 -> RecognitionOutcome.LanguageMissing

        // Any other error: words heard still count as done.
        else -> if (words) RecognitionOutcome.Done else RecognitionOutcome.Failed
    }
    // Applied after the mapping, so even a language error becomes ClipInputIgnored when no audio
    // was read and no words were heard.
    return if (!everRead && !words) RecognitionOutcome.ClipInputIgnored else base
}

/** Whether the clip should still be sent despite this failed outcome. */
fun sendsClipDespite(outcome: RecognitionOutcome): Boolean = when (outcome) {
    // Every failure outcome except NoSpeech still sends the clip. Done and NoSpeech fall through
    // to false.
    RecognitionOutcome.ClipInputIgnored,
    RecognitionOutcome.Failed,
    RecognitionOutcome.Busy,
    RecognitionOutcome.LanguageMissing -> true
    else -> false
}
