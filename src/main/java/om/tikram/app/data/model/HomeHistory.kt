package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * Household job history in one object:
 *  - **Look-for-helper**: select this household's similar past jobs, classify them as
 *    "due", "early" or "unrelated", and assemble the look the helper reads.
 *  - **Presentation**: turn that look + the opt-in preference into the household panel.
 * Every label and summary passes through [stripPrices] so no price is ever shown or sent.
 */
object HomeHistory {
    /** Currency words and symbols, English and Arabic. */
    private const val CUR =
        "(?:OMR|R\\.?O\\.?|(?:omani\\s+)?(?:rials?|riyals?)|baisa|baiza|bz" +
            "|\u0631\\.?\\s?\u0639\\.?|\u0631\u064a\u0627\u0644(?:\u0627\u062a|\u0627)?(?:\\s+\u0639\u0645\u0627\u0646\u064a(?:\u0629)?)?|\u0628\u064a\u0633(?:\u0629|\u0647|\u0627\u062a))"

    /** A number in Western, Arabic-Indic or extended Arabic-Indic digits, with separators inside. */
    private const val NUM =
        "[0-9\u0660-\u0669\u06f0-\u06f9](?:[0-9\u0660-\u0669\u06f0-\u06f9.,\u066b\u066c]*[0-9\u0660-\u0669\u06f0-\u06f9])?"

    // Letter lookarounds fence each currency word so it doesn't match inside
    // a longer English or Arabic word.
    private const val NOT_LETTER_BEFORE = "(?<![A-Za-z\u0621-\u064A])"
    private const val NOT_LETTER_AFTER = "(?![A-Za-z\u0621-\u064A])"

    /**
     * Two shapes are matched: currency then number ("OMR 12.500") or number then currency ("12,500
     * baisa"). NUM must start and end on a digit, so a trailing comma or full stop in the sentence
     * is left in place.
     */
    private val PRICE = Regex(
        "$NOT_LETTER_BEFORE$CUR$NOT_LETTER_AFTER\\s*$NUM" +
            "|$NUM\\s*$CUR$NOT_LETTER_AFTER",
        RegexOption.IGNORE_CASE,
    )

    /** Strip every money phrase, collapse stray spaces and blank lines. */
    fun stripPrices(text: String): String {
        // The match becomes a space rather than nothing, so the words on either side don't fuse.
        // For example, "paid OMR 25 for AC" becomes "paid   for AC", which the next step collapses
        // to "paid for AC".
        val stripped = PRICE.replace(text, " ")
        // Runs of spaces or tabs shrink to one and empty lines are dropped, so text that was only
        // a price returns "".
        return stripped.lineSequence()
            .map { it.replace(Regex("[ \\t]{2,}"), " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
            .trim()
    }

    /** Pure selection: only THIS household's matches, never a neighbour's. */
    fun forHousehold(householdId: String, matches: List<HomeHistoryMatch>): List<HomeHistoryMatch> =
        if (householdId.isBlank()) emptyList() else matches.filter { it.householdId == householdId }

    /**
     * The repeat matcher: past jobs at THIS household for the same draft. Jobs with the same
     * leaf task win; otherwise (no leaf, or no leaf match) the category is used.
     */
    fun selectSimilar(
        householdId: String,
        jobs: List<PastHomeJob>,
        category: String?,
        leaf: String?,
    ): List<PastHomeJob> {
        // A blank id returns nothing, so jobs that also carry a blank household id are never
        // treated as a match.
        if (householdId.isBlank()) return emptyList()
        val mine = jobs.filter { it.householdId == householdId }
        if (!leaf.isNullOrBlank()) {
            // A leaf that matches no job falls through to the category. A blank category then
            // yields nothing, even when this household has jobs.
            val exact = mine.filter { it.leaf == leaf }
            if (exact.isNotEmpty()) return exact
        }
        return if (category.isNullOrBlank()) emptyList() else mine.filter { it.category == category }
    }

    /**
     * Pure classifier over the selected jobs, judged by the most recent one:
     *   - nothing selected                      → "unrelated"
     *   - no positive lower interval on record  → "due"
     *   - monthsAgo <  lifeLowMonths            → "early"
     *   - otherwise                             → "due"
     */
    fun classify(jobs: List<PastHomeJob>): String {
        if (jobs.isEmpty()) return HomeHistory.UNRELATED
        // The list is non-empty here. The smallest monthsAgo counts as most recent, and on a tie
        // the first such job wins.
        val recent = jobs.minBy { it.monthsAgo }
        val low = recent.lifeLowMonths
        if (low == null || low <= 0) return HomeHistory.DUE
        // The comparison is strict. With lifeLowMonths 6, a job 5 months ago is early and a job 6
        // months ago is due.
        return if (recent.monthsAgo < low) HomeHistory.EARLY else HomeHistory.DUE
    }

    /** The "what already happened here" line — JOB names and when, never a price. */
    fun happenedLine(matches: List<HomeHistoryMatch>): String {
        if (matches.isEmpty()) return ""
        // Rows are grouped by their price-free label, in first-seen order. Two "AC not cooling"
        // rows with "March" and "July" give "AC not cooling, March and July", and groups are
        // joined with ". ".
        return matches
            .groupBy { stripPrices(it.label) }
            .filter { it.key.isNotBlank() }
            .entries
            .joinToString(". ") { (label, rows) ->
                val whens = rows
                    .map { stripPrices(it.whenLabel) }
                    .filter { it.isNotBlank() }
                    .distinct()
                if (whens.isEmpty()) label else "$label, ${whens.joinToString(" and ")}"
            }
    }

    /**
     * The summary draft: what happened, whether it is earlier than usual,
     * and the damage note when there is one.
     */
    fun draftSummary(happened: String, classification: String, damageNote: String?): String {
        // The damage line is dropped when the note is null or strips down to blank.
        val lines = listOfNotNull(
            "This has happened at your home before: $happened.",
            if (classification == EARLY) "That is earlier than usual for this job."
            else "That looks like the regular time for this job.",
            damageNote?.let { stripPrices(it) }?.takeIf { it.isNotBlank() }
                ?.let { "You mentioned: $it." },
        )
        return lines.joinToString("\n")
    }

    /** Select similar jobs, classify them and build the look for the helper. */
    fun assemble(
        householdId: String,
        specId: String,
        jobs: List<PastHomeJob>,
        category: String?,
        leaf: String?,
    ): HomeHistoryLook {
        // The same selection drives both the classification and the shown matches, so the two
        // always agree.
        val selected = selectSimilar(householdId, jobs, category, leaf)
        return HomeHistoryLook(
            householdId = householdId,
            specId = specId,
            classification = classify(selected),
            matches = selected.map { it.toMatch() },
        )
    }

    /** The demo household graph: two AC repairs, an exterior paint job, and another household's pool leak. */
    fun demoJobs(householdId: String): List<PastHomeJob> = listOf(
        PastHomeJob(householdId, "job-ac-mar", "AC not cooling", "March", "ac", null, 14, 6, 8),
        PastHomeJob(householdId, "job-ac-jul", "AC not cooling", "July", "ac", null, 8, 6, 8),
        PastHomeJob(householdId, "job-paint", "Exterior paint", "three years ago", "paint", "paint.exterior", 36, 60, 84),
        PastHomeJob("hh-other", "job-pool", "Pool leak", "January", "pool", null, 2, 1, 1, true, "Ravi"),
    )

    /**
     * These tokens are compared as plain strings in parseUse, fromCmf and the request bodies.
     */
    const val DUE = "due"
    const val EARLY = "early"
    const val UNRELATED = "unrelated"
    const val NEVER = "never"
    const val ALWAYS = "always"
    const val ASK = "ask"
    const val OTHER_HOUSEHOLD = "hh-other"

    /** The wire/local opt-in token. */
    fun wire(use: HomeHistoryUse): String = when (use) {
        HomeHistoryUse.Ask -> ASK
        HomeHistoryUse.Always -> ALWAYS
        HomeHistoryUse.Never -> NEVER
    }

    /**
     * Null or any unknown token falls back to Ask.
     */
    fun parseUse(raw: String?): HomeHistoryUse = when (raw) {
        ALWAYS -> HomeHistoryUse.Always
        NEVER -> HomeHistoryUse.Never
        else -> HomeHistoryUse.Ask
    }

    // ── presentation (household panel) ───────────────────────────────────────────

    /** The revisit choices. */
    const val REVISIT = "revisit"
    const val NEW_ROUND = "new"

    /**
     * Prices are stripped here as well, so matches built locally meet the same rule as decoded
     * ones. A blank pro name becomes null.
     */
    private fun PastHomeJob.toMatch(): HomeHistoryMatch =
        HomeHistoryMatch(
            householdId,
            jobId,
            stripPrices(label),
            stripPrices(whenLabel),
            withinGuarantee,
            proName?.takeIf { it.isNotBlank() },
            monthsAgo,
        )

    /** Decode one match; a blank household_id, job_id or label drops it. */
    private fun matchFromCmf(o: CmfObject): HomeHistoryMatch? {
        // Absent fields become "", so the blank check below rejects missing and blank values
        // alike.
        val householdId = o.string("household_id") ?: ""
        val jobId = o.string("job_id") ?: ""
        val label = o.string("label")?.let(::stripPrices) ?: ""
        if (householdId.isBlank() || jobId.isBlank() || label.isBlank()) return null
        return HomeHistoryMatch(
            householdId,
            jobId,
            label,
            o.string("when_label")?.let(::stripPrices) ?: "",
            o.bool("within_guarantee") ?: false,
            o.string("pro_name")?.takeIf { it.isNotBlank() },
            o.int_("months_ago"),
        )
    }

    /** Decode a household look; unknown classifications become "unrelated". */
    fun fromCmf(o: CmfObject, specId: String): HomeHistoryLook {
        val classification = when (o.string("classification")) {
            DUE -> DUE
            EARLY -> EARLY
            else -> UNRELATED
        }
        // A missing household_id becomes "", which present() always hides. A missing spec_id falls
        // back to the caller's.
        return HomeHistoryLook(
            householdId = o.string("household_id").orEmpty(),
            specId = o.string("spec_id") ?: specId,
            classification = classification,
            matches = o.objects("matches") { matchFromCmf(it) }.filterNotNull(),
            summary = o.string("summary")?.let(::stripPrices)?.takeIf { it.isNotBlank() },
            approvedSummary = o.string("approved_summary")
                ?.let(::stripPrices)?.takeIf { it.isNotBlank() },
            optedIn = o.bool("opted_in") ?: false,
            declined = o.bool("declined") ?: false,
            damageAnswered = o.bool("damage_answered") ?: false,
            damageNote = o.string("damage_note")?.let(::stripPrices)?.takeIf { it.isNotBlank() },
            summarySkipped = o.bool("summary_skipped") ?: false,
            revisitChoice = o.string("revisit_choice")?.takeIf { it == REVISIT || it == NEW_ROUND },
        )
    }

    /** Body for the "use" step: a household customer's yes/no plus optional noted damage. */
    fun decisionBody(householdId: String, yes: Boolean, damageNote: String?) = cmfObject {
        put("household_id", householdId)
        put("step", "use")
        put("decision", if (yes) "yes" else "no")
        put("damage_note", damageNote?.let(::stripPrices)?.takeIf { it.isNotBlank() })
    }

    fun approvalBody(householdId: String, add: Boolean, text: String?) = cmfObject {
        put("household_id", householdId)
        put("step", "summary")
        put("decision", if (add) "add" else "skip")
        // Text is only sent with "add". A skip always sends null.
        put("text", if (add) text?.let(::stripPrices)?.takeIf { it.isNotBlank() } else null)
    }

    fun revisitBody(householdId: String, revisit: Boolean) = cmfObject {
        put("household_id", householdId)
        put("step", "revisit")
        put("decision", if (revisit) REVISIT else NEW_ROUND)
    }

    /**
     * Narrow a look to ONLY [householdId]'s matches.
     *
     * A look claiming a different household_id is reset: unrelated, no matches,
     * no summaries and not opted in.
     */
    fun scoped(look: HomeHistoryLook, householdId: String): HomeHistoryLook =
        if (look.householdId != householdId) {
            // Only the listed fields are reset. The declined, summarySkipped, damage and revisit
            // fields carry over.
            look.copy(
                householdId = householdId,
                classification = UNRELATED,
                matches = emptyList(),
                summary = null,
                approvedSummary = null,
                optedIn = false,
            )
        } else {
            // Even a matching look has any row from another household removed.
            look.copy(matches = forHousehold(householdId, look.matches))
        }

    /**
     * Build the presented view from the look + the customer opt-in preference.
     *
     * Returns Hidden for `never`, a missing look, a blank or foreign household, a declined
     * look, a skipped summary, an unrelated classification, or no matches. Otherwise:
     *   - approvedSummary present → Added
     *   - not opted in + `ask` → Ask
     *   - not opted in + `always` + early + damage unanswered → EarlyNote
     *   - not opted in → Ready
     *   - opted in → Summary (with a pending revisit offer when one applies)
     */
    fun present(
        householdId: String,
        use: HomeHistoryUse,
        look: HomeHistoryLook?,
    ): HistoryView {
        if (use == HomeHistoryUse.Never || look == null) return HistoryView(HistoryPhase.Hidden)
        // Only a known household, and only a look aimed at that household.
        if (householdId.isBlank() || look.householdId != householdId) {
            return HistoryView(HistoryPhase.Hidden)
        }
        if (look.declined || look.summarySkipped) return HistoryView(HistoryPhase.Hidden)
        // Only a due round or an early repeat is shown.
        if (look.classification != DUE && look.classification != EARLY) return HistoryView(HistoryPhase.Hidden)
        // Matches are filtered again here, so present() does not depend on scoped() having been
        // called.
        val matches = forHousehold(householdId, look.matches)
        if (matches.isEmpty()) return HistoryView(HistoryPhase.Hidden)
        val early = look.classification == EARLY
        val happened = happenedLine(matches)
        // Summaries are stripped again, because a look built by copy rather than fromCmf may still
        // hold prices.
        val summaryText = look.summary?.let(::stripPrices)?.trim()?.takeIf { it.isNotBlank() }
        val approved = look.approvedSummary?.let(::stripPrices)?.trim()?.takeIf { it.isNotBlank() }
        // The revisit offer: an early repeat, opted in, no choice made yet, and the most recent
        // match is still within guarantee with a named pro.
        val nearest = matches.minBy { it.monthsAgo ?: Int.MAX_VALUE }
        val offerRevisit = early && look.optedIn && look.revisitChoice == null &&
            nearest.withinGuarantee && !nearest.proName.isNullOrBlank()
        val revisitFrom = if (offerRevisit) nearest.proName else null
        // followUp holds once "revisit" is chosen, whether or not an offer is pending now.
        val followUp = look.revisitChoice == REVISIT
        // Branch order matters. An approved summary wins even when not opted in. EarlyNote only
        // arises under Always, since Never has already returned Hidden.
        return when {
            approved != null -> HistoryView(HistoryPhase.Added, happened, early, summaryText, approved, revisitFrom, followUp)
            !look.optedIn && use == HomeHistoryUse.Ask -> HistoryView(HistoryPhase.Ask, happened, early)
            !look.optedIn && use == HomeHistoryUse.Always && early && !look.damageAnswered ->
                HistoryView(HistoryPhase.EarlyNote, happened, early)
            !look.optedIn -> HistoryView(HistoryPhase.Ready, happened, early)
            else -> HistoryView(HistoryPhase.Summary, happened, early, summaryText, null, revisitFrom, followUp)
        }
    }
}
