package om.tikram.app.feature.ask

/**
 * A resolved Kashif, carried as one value.
 */
data class KashifUi(
    val name: String,
    val role: String,
    val kit: List<String>,
    val fee: String,
    val feeSub: String,
    val slot: String,
    val slotSub: String,
)
