package om.tikram.app.flow

/**
 * Result of an address-autofill parse: which wilayat chip (if any) to highlight,
 * the extracted free-text area (empty if none) and town, plus the automatic
 * selections for wilayat, town and area.
 */
data class WilayatAutofillResult(
    val wilayat: String?,
    val area: String,
    val automatic: AutomaticWilayatSelection?,
    val town: String = "",
    val automaticTown: AutomaticTownSelection? = null,
    val automaticArea: AutomaticAreaSelection? = null,
)
