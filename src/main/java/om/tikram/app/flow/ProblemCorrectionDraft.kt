/*
 * Holds a staged problem correction that only `stage` can create. The draft is made only when its
 * fence matches the current fence, the source's fence matches too, and the path resolves to a node
 * with exactly that key. `cancel` later gives the source back, but only if both fences still match
 * the fence current at that time.
 */
package om.tikram.app.flow

import om.tikram.app.feature.ask.ProblemNode
import om.tikram.app.feature.ask.ProblemTree

/** Staged problem correction, valid only while its fences match. */
class ProblemCorrectionDraft private constructor(
    val fence: ProblemCorrectionFence,
    val source: ProblemCorrectionSource,
    val selectedProblem: ProblemNode,
) {
    companion object {
        fun stage(
            tree: ProblemTree,
            path: String,
            fence: ProblemCorrectionFence,
            current: ProblemCorrectionFence,
            source: ProblemCorrectionSource,
        ): ProblemCorrectionDraft? {
            // Both fence checks must pass. A null result means the request is stale and no draft
            // is made.
            if (!fence.matches(current) || !source.fence.matches(fence)) return null
            // Only a node whose key equals the requested path is accepted.
            val node = tree.node(path)?.takeIf { it.key == path } ?: return null
            return ProblemCorrectionDraft(fence, source, node)
        }
    }

    /**
     * Returns null once either fence no longer matches `current`, which leaves the caller no
     * source to restore.
     */
    fun cancel(current: ProblemCorrectionFence): ProblemCorrectionSource? =
        source.takeIf {
            fence.matches(current) && source.fence.matches(current)
        }
}
