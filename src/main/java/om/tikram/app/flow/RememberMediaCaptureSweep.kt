package om.tikram.app.flow

import android.content.Context

import om.tikram.app.media.CaptureFiles

/** Sweeps leftover capture files with the default settings. */
internal class RememberMediaCaptureSweep(private val context: Context) {
    /**
     * Suspends until the sweep returns; no directory or age is passed.
     */
    suspend operator fun invoke() = CaptureFiles.sweep(context)
}
