package om.tikram.app.flow

import om.tikram.app.data.model.Hypothesis
import om.tikram.app.data.model.LeadFact

private val dottedServiceCode = Regex("""(?i)\b[A-Z][A-Z0-9]*(?:\.[A-Z0-9]+)+""")
/**
 * Matches a whole value of alphanumeric parts joined by . _ / or -, such as "AB-12/C".
 */
private val identifierOnly = Regex("""(?i)^[A-Z0-9]+(?:[._/-][A-Z0-9]+)+$""")

/** First readable text from the title, then from the summary lines. */
fun proInviteTitle(
    title: String?,
    summary: List<String>,
): String? = generateSequence(sequenceOf(title) + summary.asSequence()) { null }
    .flatten()
    .mapNotNull { it?.trim() }
    .firstOrNull(::isReadableLeadText)

/** Prefers the job title and falls back to the lead title. */
fun wonJobTitle(
    jobTitle: String?,
    leadTitle: String?,
): String? = proInviteTitle(jobTitle, listOfNotNull(leadTitle))

/** Return the provider's authored brief exactly when it contains readable text. */
fun proJobSummary(proSummary: String?): String? = proSummary?.trim()?.takeIf(::isReadableLeadText)

/** Keep only lines a provider can read; opaque identifiers stay out of the invite UI. */
fun proInviteSummary(summary: List<String>): List<String> = summary
    .map { it.trim() }
    .filter(::isReadableLeadText)

/**
 * Only finite probabilities in (0, 1] are converted, and a converted value of 0 is dropped too.
 */
private fun displayConfidence(p: Double?): Int? = p
    ?.takeIf { it.isFinite() && it > 0.0 && it <= 1.0 }
    ?.let(::percent)
    ?.takeIf { it > 0 }

/** Emit the strongest readable diagnosis, or nothing when no usable label is available. */
fun proInviteDiagnosis(hypotheses: List<Hypothesis>): ProInviteDiagnosis? = hypotheses
    .maxByOrNull { it.p }
    ?.takeUnless { it.group.startsWith("llm.") }
    ?.let { hypothesis ->
        val label = hypothesis.label?.trim()?.takeIf(::isReadableLeadText)
        // Only the top hypothesis by p is considered; if its label or confidence is unusable, no
        // diagnosis is shown and the runner-up is not tried.
        val percent = displayConfidence(hypothesis.p)
        if (label == null || percent == null) {
            null
        } else {
            ProInviteDiagnosis(label, percent)
        }
    }

/** Present Q&A facts as readable rows and optional confidence percentages. */
fun proInviteAnswers(facts: List<LeadFact>): List<Pair<String, String>> = facts.mapNotNull { fact ->
    val question = fact.text?.trim()?.takeIf(::isReadableLeadText) ?: return@mapNotNull null
    // An unusable confidence leaves an empty string, but the question row is still kept.
    val confidence = displayConfidence(fact.confidence)?.let { "$it%" } ?: ""
    question to confidence
}

/**
 * Text must contain a letter or digit, must not be just an identifier, and must contain no dotted
 * code anywhere.
 */
private fun isReadableLeadText(value: String): Boolean = value.any(Char::isLetterOrDigit) &&
    !identifierOnly.matches(value) &&
    !dottedServiceCode.containsMatchIn(value)
