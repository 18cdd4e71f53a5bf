package om.tikram.app.feature.places

import om.tikram.app.data.model.Home

/** Screen state — one sheet draft (add and edit share it). */
data class PlacesUiState(
    val homes: List<Home> = emptyList(),
    /** The add/edit sheet is open (add when editingId is null). */
    val adding: Boolean = false,
    val editingId: String? = null,
    val name: String = "",
    val area: String = "",
    val address: String = "",
    val building: String = "",
    val flat: String = "",
    val access: String = "",
    val pin: MapPin? = null,
    val makeDefault: Boolean = false,
    val saving: Boolean = false,
    val offline: Boolean = false,
    val failed: Boolean = false,
    /** Reason the delete confirmation is blocked, if any. */
    val deleteBlock: String? = null,
    /** Read-only browse. */
    val readOnly: Boolean = false,
    val kind: SavedPlaceKind = SavedPlaceKind.Home,
    val homeType: ResidentialPlaceType = ResidentialPlaceType.Villa,
    val businessName: String = "",
    val businessSubtype: BusinessPlaceSubtype? = null,
    val createPendingUncertain: Boolean = false,
    val wilayat: String = "",
    val selectedId: String? = null,
    val publicPin: MapPin? = null,
    val publicPinSet: Boolean = false,
    val publicPinMaxM: Int? = null,
    val publicPinEditable: Boolean = false,
    val publicPinBusy: Boolean = false,
    val publicPinError: String? = null,
    /** Custom wilayat path selected for the address. */
    val wilayatOtherSelected: Boolean = false,
    val allWilayats: List<PlaceWilayatOption> = emptyList(),
    val arabic: Boolean = false,
    val wilayatRequiredError: Boolean = false,
)
