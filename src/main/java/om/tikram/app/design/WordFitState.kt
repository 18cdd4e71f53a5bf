package om.tikram.app.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString

/**
 * Fits a headline in steps: shrink a little at a time down to `minScale`, then allow one extra
 * line (when `maxLines` is at least 2), and only as a last resort cut at a word boundary and add
 * an ellipsis.
 *
 * The steps are tied to the width they were taken at; once the width grows past it, they are
 * dropped and the headline is measured again from full size.
 */
class WordFitState internal constructor(
    private val minScale: Float,
    private val maxLines: Int,
) {
    /**
     * Scale starts at full size and drops by 0.05 per overflowing layout. With minScale 0.85 that
     * takes three layouts: 0.95, 0.9, 0.85.
     */
    var scale by mutableFloatStateOf(1f); private set
    var extraLine by mutableStateOf(false); private set
    /**
     * Null means uncut. Zero keeps the whole text but forces a single unwrapped line, which is why
     * shown() ignores it.
     */
    var cutAt by mutableStateOf<Int?>(null); private set

    /** The latest width reported through [onConstraints]; `-1` until the first one. */
    private var maxWidth = -1

    /**
     * The width at which the last step was taken. The steps hold while the width stays at or
     * below it and are dropped once it grows past it. `-1` = nothing fitted yet.
     */
    private var steppedAt = -1

    /** Soft wrap stays on unless the headline is cut down to a single line. */
    val softWrap get() = cutAt != 0

    /** The lines to lay the headline out with for a nominal `limit` — one more under `extraLine`, one when cut to zero. */
    fun lines(limit: Int): Int = when {
        // A cut to zero wins over both the caller's limit and the extra line.
        cutAt == 0 -> 1
        extraLine -> limit + 1
        else -> limit
    }

    /** The headline to draw — the caller's when untouched, its leading words plus an ellipsis when cut. */
    fun shown(text: String): String {
        val cut = cutAt
        // A cut at or past the end shows the text unchanged, with no ellipsis.
        return if (cut == null || cut <= 0 || cut >= text.length) return text
        else text.substring(0, cut) + "…"
    }

    /** Styled variant of [shown]. */
    fun shown(text: AnnotatedString): AnnotatedString {
        val cut = cutAt
        return if (cut == null || cut <= 0 || cut >= text.length) text
        else text.subSequence(0, cut) + AnnotatedString("…")
    }

    fun onConstraints(width: Int) {
        // Grew past the width a fit was latched at → drop the steps so the headline re-measures
        // from full size. Measured against the latch's own width, not "any change", so a container
        // shrinking never unlatches.
        if (steppedAt >= 0 && width > steppedAt) {
            // Resetting steppedAt to -1 also means later shrinking cannot unlatch anything until a
            // new step is taken.
            scale = 1f; extraLine = false; cutAt = null; steppedAt = -1
        }
        maxWidth = width
    }

    /**
     * One correction step driven by the headline's layout. Shrinks step by step down to
     * `minScale`; the next still-too-wide layout opts into an extra line, and only past that a cut
     * lands on a word boundary. A layout without overflow or split point changes nothing.
     */
    fun onLayout(text: String, split: Int?, overflowing: Boolean = false) {
        if (split == null && !overflowing) return
        val cut = cutAt
        when {
            cut != null -> {
                // The search starts one position before the existing cut, so each further overflow
                // looks for an earlier boundary. At zero, or without a split, no step happens and
                // the latch is left alone.
                if (split != null && cut > 0) cutAt = wordBoundaryBefore(text, cut - 1)
                else return // nothing left to correct
            }
            // coerceAtLeast pins the last step to exactly minScale, so this branch stops matching
            // once the floor is reached.
            scale > minScale -> scale = (scale - 0.05f).coerceAtLeast(minScale)
            split == null -> return // no split point to wrap or cut at
            maxLines == Int.MAX_VALUE -> return // unlimited lines — nothing to step
            // The extra line is taken once. After that, the next overflow goes to a cut.
            maxLines >= 2 && !extraLine -> extraLine = true // an extra line before a cut
            else -> cutAt = wordBoundaryBefore(text, split)
        }
        // Latch against the width at layout time, so a later growth past it releases the fit.
        steppedAt = maxWidth
    }
}
