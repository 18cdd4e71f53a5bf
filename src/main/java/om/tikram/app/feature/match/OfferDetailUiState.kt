package om.tikram.app.feature.match

import om.tikram.app.design.AvatarKind
import om.tikram.app.design.WhyReason

// Ce que l'écran Offre **reçoit** : tout ce qui concerne un prestataire précis (et son offre).
// Les champs dotés d'une valeur par défaut sont optionnels, avec une valeur de repli neutre
// (null, faux ou liste vide).
data class OfferDetailUiState(
    val offerId: String,
    val firstName: String,
    val name: String,
    val company: String,
    val avatar: AvatarKind,
    val category: String,
    val star: String,
    val idVerified: Boolean,
    val insured: Boolean,
    val why: List<WhyReason>,
    val slot: String,
    val slotSub: String,
    val price: String,
    val priceSub: String,
    val diagnosisLine: String? = null,
    val visitOnlyLine: String? = null,
    val otherOffers: Int,
    val otherAvatars: List<AvatarKind>,
    // Contrat optionnel (repli neutre) :
    val expired: Boolean = false,
    val canAccept: Boolean = true,
    val note: String? = null,
    val licence: String? = null,
    val validity: String? = null,
    val endsSoon: Boolean = false,
    val guarantee: String? = null,
    val sameVisit: List<Pair<String, String>> = emptyList(),
    val sameVisitFee: String? = null,
)
