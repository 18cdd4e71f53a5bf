/*
 * Decides how the job hub back stack changes on navigation by ordering routes with
 * FlowModel.routeRank. step chooses one move from the top two entries, stackAfter repeats it until
 * the stack settles, and openLink makes a similar choice for links.
 */
package om.tikram.app.flow

/**
 * Back-stack and link rules for the job hub routes.
 */
object JobBack {

    sealed class Step {
        data object Push : Step()
        data object PopUnder : Step()
        data object ReplaceTop : Step()
    }

    fun step(current: String?, under: String?, target: String): Step {
        if (current == "jb-tracking-working" && target == "jb-change-order") {
            return Step.Push
        }
        val targetRank = FlowModel.routeRank(target)
        if (targetRank < 0) return Step.ReplaceTop

        // A missing under entry gets -2, which never falls in the downstream range.
        val underRank = under?.let { FlowModel.routeRank(it) } ?: -2
        val underIsDownstream = underRank in 0..<targetRank
        val viaChangeOrder = under == "jb-tracking-working" && target == "jb-change-order"
        if (underIsDownstream && !viaChangeOrder) {
            return Step.PopUnder
        }
        return Step.ReplaceTop
    }

    /** Stack that results from navigating to [target]. */
    fun stackAfter(stack: List<String>, target: String): List<String> {
        var mutable = stack.toMutableList()
        // The loop ends because PopUnder needs a second entry, so each pop shrinks the stack until
        // under is null and ReplaceTop returns. An empty stack just receives the target.
        while (true) {
            val step = step(
                current = mutable.lastOrNull(),
                under = mutable.getOrNull(mutable.lastIndex - 1),
                target = target,
            )
            when (step) {
                Step.Push -> return mutable + target
                Step.PopUnder -> mutable.removeAt(mutable.lastIndex)
                Step.ReplaceTop -> {
                    if (mutable.isNotEmpty()) mutable.removeAt(mutable.lastIndex)
                    mutable.add(target)
                    return mutable
                }
            }
        }
    }

    enum class Link { Push, Replace, Ignore }

    fun openLink(current: String?, target: String, sameJob: Boolean): Link {
        val tgtRank = FlowModel.routeRank(target)
        val curRank = FlowModel.routeRank(current)
        // Going to a lower-ranked route within the same job is dropped.
        if (tgtRank >= 0 && curRank >= 0 && sameJob && tgtRank < curRank) {
            return Link.Ignore
        }
        if (current == "jb-tracking-working" && target == "jb-change-order") {
            return Link.Push
        }
        // When both routes are ranked, a higher target or a different route of equal rank replaces
        // the top. Unranked routes and the current route itself fall through to Push.
        if (tgtRank >= 0 && curRank >= 0 && (tgtRank > curRank || tgtRank == curRank && target != current)) {
            return Link.Replace
        }
        return Link.Push
    }
}
