package om.tikram.app.data.model

/** Offered guarantee choices: `null` (no guarantee days), 1..30, 60 and 90 days. */
fun offerGuaranteeChoices(): List<Int?> =
    listOf(null) + (1..30).toList() + listOf(60, 90)

/**
 * A value not in the offered list collapses to null, the same as no guarantee: 45 or 0 gives null,
 * while 30 and 60 pass through.
 */
fun offerGuaranteeDays(choice: Int?): Int? = choice?.takeIf { it in offerGuaranteeChoices() }

/** Builds a [MerchantIn] from form input, or null when the trimmed trade name is empty or longer
 * than 60 characters or [kind] is unknown. A blank CR number is sent as null. */
fun merchantIn(tradeName: String, kind: String?, crNumber: String): MerchantIn? {
    val name = tradeName.trim()
    if (name.isEmpty() || name.length > 60) return null
    if (kind != "company" && kind != "omani_independent") return null
    val trimmed = crNumber.trim()
    return MerchantIn(name, kind, if (trimmed.isEmpty()) null else trimmed)
}
