@file:JvmName("UrgentCalloutKt")

package om.tikram.app.flow

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.Message

/**
 * urgentProCopy gives copy only for this job type, as written by urgentCalloutBody.
 */
const val JOB_TYPE_URGENT_CALLOUT = "urgent_callout"

/**
 * These strings are the hazard values urgentProCopy compares against.
 */
fun hazardWire(hazard: UrgentHazard): String = when (hazard) {
    UrgentHazard.Gas -> "gas"
    UrgentHazard.Electrical -> "electrical"
}

/**
 * The `danger` word for a safety class: "water" for water near electrics, "sparks" for
 * sparks, "gas" for gas, else null.
 */
fun urgentDanger(safetyClass: String?): String? = when (safetyClass) {
    "water_near_electrics" -> "water"
    "sparks" -> "sparks"
    "gas" -> "gas"
    else -> null
}

/**
 * True when the text names fire, smoke or flames, in English or Arabic.
 */
fun mentionsFireOrSmoke(text: String?): Boolean {
    val t = (text ?: return false).lowercase().trim()
    if (t.isEmpty()) return false
    // English words are matched in the lowercased copy, Arabic words in the raw text where case
    // does not apply. Both match substrings.
    return listOf("fire", "smoke", "flames").any { it in t } ||
        listOf("نار", "حريق", "دخان").any { it in text }
}

/**
 * True when the text mentions a smell and says it came back or got stronger, in English
 * or Arabic.
 */
fun gasSmellReturned(text: String?): Boolean {
    val t = (text ?: return false).lowercase().trim()
    // Needs both a smell word and a came-back word; the language split is as in
    // mentionsFireOrSmoke.
    val smell = "smell" in t || "ريحة" in text
    val back = listOf("stronger", "came back", "comes back", "again", "has not gone",
        "hasn't gone").any { it in t } ||
        listOf("أقوى", "رجعت", "مرة ثانية").any { it in text }
    return smell && back
}

/**
 * The customer's own words: trimmed, non-blank texts of customer messages that are not
 * safety cards, followed by the trimmed, non-blank [extra] entries, one per line.
 */
fun customerHazardWords(messages: List<Message>, extra: List<String>): String =
    (messages.mapNotNull { m ->
        if (m.senderKind != "customer" || m.kind == "safety_card") null else m.text?.trim()?.takeIf { it.isNotBlank() }
    } + extra.mapNotNull { it.trim().takeIf { t -> t.isNotBlank() } }).joinToString("\n")

/** Number of safety cards in [messages] whose card class is [safetyClass]. */
fun safetyCardsOf(messages: List<Message>, safetyClass: String): Int =
    messages.count { it.kind == "safety_card" && cardString(it.card, "class") == safetyClass }

/**
 * The urgent callout for an unresolved safety class, or null:
 *  - none when resolved or when the customer's words mention fire or smoke;
 *  - gas → gas callout;
 *  - water near electrics → electrical callout;
 *  - sparks → electrical callout only when the customer's words are not blank.
 */
fun urgentCallout(safetyClass: String?, customerWords: String?, unresolved: Boolean): UrgentCallout? {
    if (!unresolved) return null
    // Checked before the class, so fire or smoke words suppress even a gas callout.
    if (mentionsFireOrSmoke(customerWords)) return null
    return when (safetyClass) {
        "gas" -> UrgentCallout(UrgentHazard.Gas)
        "water_near_electrics" -> UrgentCallout(UrgentHazard.Electrical)
        "sparks" -> if (customerWords.isNullOrBlank()) null else UrgentCallout(UrgentHazard.Electrical)
        else -> null
    }
}

/**
 * The prompt for a still-open hazard: only when [urgentCallout] would give a callout, and
 * only for water near electrics or sparks.
 */
fun unresolvedPrompt(safetyClass: String?, customerWords: String?): UnresolvedPrompt? {
    // Runs the callout check as unresolved, so fire or smoke words, or blank words with sparks,
    // give no prompt.
    urgentCallout(safetyClass, customerWords, true) ?: return null
    return when (safetyClass) {
        "water_near_electrics" -> UnresolvedPrompt.Water
        "sparks" -> UnresolvedPrompt.Sparks
        else -> null
    }
}

/**
 * The copy shown to a pro for an urgent callout: taken from `danger` first, then from
 * `hazard`; null for other job types and for fire or smoke.
 */
fun urgentProCopy(jobType: String?, hazard: String?, danger: String?): UrgentProCopy? {
    if (jobType != JOB_TYPE_URGENT_CALLOUT) return null
    // Fire or smoke danger blocks the copy even when hazard would match.
    if (danger == "fire" || danger == "smoke") return null
    when (danger) {
        "gas" -> return UrgentProCopy.Gas
        "water" -> return UrgentProCopy.Water
        "sparks" -> return UrgentProCopy.Electrical
    }
    return when {
        hazard == "gas" -> UrgentProCopy.Gas
        // Any other danger word blocks the electrical fallback, while a gas hazard falls back
        // whatever danger says.
        hazard == "electrical" && (danger == null || danger == "electrical") -> UrgentProCopy.Electrical
        else -> null
    }
}

fun urgentCalloutBody(hazard: UrgentHazard, danger: String?, priceBaisa: Long?): CmfObject = cmfObject {
    put("job_type", JOB_TYPE_URGENT_CALLOUT)
    put("hazard", hazardWire(hazard))
    put("danger", danger)
    put("price_baisa", priceBaisa)
}
