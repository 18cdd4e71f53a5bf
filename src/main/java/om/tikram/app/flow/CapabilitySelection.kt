/*
 * Tracks the chosen trades and node ids for merchant capabilities, where known maps each trade
 * code to its node ids. Checking a trade only adds it, while unchecking it also drops that trade's
 * nodes. ready holds only when every chosen node belongs to some chosen trade, and request sends
 * both sets as sorted lists.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.MerchantCapabilitiesIn

data class CapabilitySelection(
    val trades: Set<String> = emptySet(),
    val nodes: Set<String> = emptySet(),
) {
    fun withTrade(
        known: Map<String, Set<String>>,
        trade: String,
        checked: Boolean,
    ): CapabilitySelection =
        if (checked) {
            copy(trades = trades + trade)
        } else {
            // Removes the trade's nodes even if another chosen trade also lists them.
            CapabilitySelection(
                trades = trades - trade,
                nodes = nodes - known[trade].orEmpty(),
            )
        }

    fun withNodes(ids: Set<String>, checked: Boolean): CapabilitySelection =
        copy(nodes = if (checked) nodes + ids else nodes - ids)

    /**
     * With trades {a} and nodes {x}, this is false unless known[a] contains x.
     */
    fun ready(known: Map<String, Set<String>>): Boolean =
        trades.isNotEmpty() &&
            nodes.isNotEmpty() &&
            nodes.all { id -> trades.any { trade -> id in known[trade].orEmpty() } }

    fun request(): MerchantCapabilitiesIn =
        MerchantCapabilitiesIn(trades.sorted(), nodes.sorted())

    companion object {
        fun of(saved: MerchantCapabilities) = CapabilitySelection(
            trades = saved.tradeCodes.toSet(),
            nodes = saved.nodeIds.toSet(),
        )
    }
}
