package om.tikram.app.feature.pro

import om.tikram.app.data.model.offerGuaranteeChoices

/** State of the pro's accept / quote form. */
data class ProAcceptUiState(
    val symptom: String,
    val price: String,
    val youReceive: String,
    val commissionPct: Int,
    val slots: List<String>,
    val selectedSlot: Int,
    val technician: String?,
    val technicianRoster: ProTechnicianRosterUiState = ProTechnicianRosterUiState.Loading,
    val canChooseTechnician: Boolean = false,
    val validUntil: String,
    val validHours: Int = 24,
    val sending: Boolean = false,
    val ownPrice: Boolean = false,
    val diagnosisRule: String? = null,
    val priceText: String = "",
    val priceError: String? = null,
    val message: String = "",
    val timeText: String = "",
    val timeError: String? = null,
    val dayOffset: Int = 0,
    val band: String? = null,
    val canSend: Boolean = true,
    val note: String = "",
    /** Offer this pro already sent for the same job, if any. */
    val existingOffer: ExistingProOfferUi? = null,
    val quoteBlocked: String? = null,
    val feeNotes: List<String> = emptyList(),
    val addCardLine: String? = null,
    /** Offered guarantee length in days. */
    val guaranteeDays: Int? = null,
    /** Guarantee lengths the pro can choose from. */
    val guaranteeChoices: List<Int?> = offerGuaranteeChoices(),
    val formScopeKey: String? = null,
    val technicianSelectionValid: Boolean = true,
    val jobSummary: String? = null,
    val sameVisit: List<SameVisitPriceUi> = emptyList(),
    val sameVisitTotal: String? = null,
    val sameVisitTotalError: String? = null,
)
