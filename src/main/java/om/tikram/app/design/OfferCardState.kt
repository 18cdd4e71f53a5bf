/*
 * Immutable data for one offer card: only id, name, company, avatar and status are required, while
 * every other field defaults to null, false or an empty list when a detail is absent.
 */
package om.tikram.app.design

data class OfferCardState(
    val id: String,
    val name: String,
    val company: String,
    val avatar: AvatarKind,
    val status: OfferStatus,
    val price: String? = null,
    val slot: String? = null,
    val distance: String? = null,
    val reason: String? = null,
    val question: String? = null,
    val relay: String? = null,
    val answers: List<String> = emptyList(),
    val pick: Boolean = false,
    val note: String? = null,
    val star: String? = null,
    val licence: String? = null,
    val validity: String? = null,
    val endsSoon: Boolean = false,
    val guarantee: String? = null,
)
