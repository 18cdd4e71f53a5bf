package om.tikram.app.feature.ask

import om.tikram.app.design.PriceMode

/** Diagnoses drawn by the diagnosis screen's previews: a plain fix, an urgent one, and a long DIY list. */
internal object SampleAskData {
    val toeRadiatorDiagnosis = DiagnosisUiState(
        pct = 82,
        diagnosis = "The radiator valve is stuck",
        category = "plumbing",
        steps = listOf("Free the valve", "Bleed the radiator"),
        mode = PriceMode.Fixed,
        modeLabel = "Fixed price",
        amount = "12.000",
        amountUnit = "OMR",
        sum = "10.000 + 2.000",
        guarantee = "90 days",
        ready = true,
        fiveLine = "Five pros nearby can do this today.",
    )

    val urgentDiagnosis = toeRadiatorDiagnosis.copy(
        pct = 64,
        diagnosis = "Water is reaching the wiring",
        category = "electrical",
        mode = PriceMode.Quote,
        modeLabel = "Quote",
        amount = "",
        sum = null,
        kashifLabel = "Send a Kashif first",
    )

    val longDiyDiagnosis = toeRadiatorDiagnosis.copy(
        pct = 45,
        steps = List(8) { "Check step ${it + 1}" },
        canBook = false,
        kashifAvailable = false,
        resultNote = "You can likely fix this yourself.",
    )
}
