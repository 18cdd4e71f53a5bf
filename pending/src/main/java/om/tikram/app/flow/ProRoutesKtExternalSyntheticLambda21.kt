/*
 * Bundles six captured values into a no-argument function whose invoke passes them, unchanged and
 * in order, to proRoutesLambda21.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LeadView

class ProRoutesKtExternalSyntheticLambda21(
    val action: () -> Any?,
    val lead: LeadView,
    val text: String,
    val model: FlowModel,
    val secondAction: () -> Any?,
    val callback: (Any?) -> Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        return proRoutesLambda21(action, lead, text, model, secondAction, callback)
    }
}
