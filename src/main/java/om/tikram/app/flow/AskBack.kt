package om.tikram.app.flow

/**
 * The ASK flow's back rule: Back skips over the Safety and Describe
 * steps and returns to the last step before them.
 */
internal object AskBack {
    /** The steps that only pass through on the way forward. */
    val passed = setOf("ak-safety", "ak-describe")

    /**
     * The step to return to from [stack] (top last): the last
     * remaining step that isn't a pass-through, walking back; `null`
     * when nothing earlier remains.
     */
    fun landing(stack: List<String>): String? {
        // Skips the top (current) step; e.g. [a, ak-safety, ak-describe, b] gives a, and a
        // one-step stack gives null.
        var i = stack.size - 2
        while (i >= 0 && stack[i] in passed) i--
        return stack.getOrNull(i)
    }
}
