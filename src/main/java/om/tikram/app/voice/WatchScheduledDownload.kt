/*
 * Polls one scheduled language pack download for as long as the coroutine is active, the
 * controller generation still equals g, and the Review screen shows the transcript as downloading.
 * Each pass asks for language support, lets DownloadWait.afterSupport choose a step from the
 * current state, elapsed uptime and install status, and then retranscribes, sleeps POLL_MS, or
 * gives up.
 */
package om.tikram.app.voice

import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watches one scheduled pack download: returns once it is installed or gives up.
 */
internal suspend fun CoroutineScope.watchScheduledDownload(
    controller: VoiceController,
    g: Int,
    language: VoiceLanguage,
    started: Long,
) {
    while (isActive && g == controller.generation) {
        // Stop once the Review screen no longer waits on the download.
        val pending = controller.state is VoiceState.Review &&
            controller.transcript.status == TranscriptStatus.Downloading
        if (!pending) return

        // On SDKs below CLIP_INPUT_MIN_SDK no support is queried, and null is passed to installed.
        val support = if (Build.VERSION.SDK_INT >= RecognizerPlanner.CLIP_INPUT_MIN_SDK) controller.supportFor(language) else null
        // supportFor is a suspending call, so the coroutine can be cancelled while it runs.
        if (!isActive) return

        // Generation and screen state are read again after the suspension, so changes made during
        // supportFor still count; a null step ends the watch.
        val step = DownloadWait.afterSupport(
            controller.generation,
            g,
            controller.state is VoiceState.Review,
            controller.transcript.status == TranscriptStatus.Downloading,
            SystemClock.uptimeMillis() - started,
            DownloadWait.installed(support, language),
        ) ?: return

        when (step) {
            DownloadWait.Step.Transcribe -> {
                controller.refreshLanguages()
                controller.dispatch(VoiceEvent.Retranscribe)
                return
            }
            DownloadWait.Step.KeepWaiting -> delay(DownloadWait.POLL_MS)
            DownloadWait.Step.GiveUp -> {
                controller.logPackSupport(language, support)
                // The returned set replaces packRechecked's contents in place.
                val (_, next) = DownloadWait.claimRecheck(controller.packRechecked, language.code)
                controller.packRechecked.clear()
                controller.packRechecked.addAll(next)
                // No further download offers for this language.
                controller.packSuppressed.add(language.code)
                controller.showSendWithoutPack(language, g)
                return
            }
        }
    }
}
