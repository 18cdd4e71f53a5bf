/*
 * Saves a capability write and applies the outcome to shared Compose state only while
 * businessCapabilitiesCurrent still holds for the captured identity, generation, key, merchant and
 * selection version. Success replaces the loaded capabilities and selection and clears the pending
 * write. API failures map their status to a string resource in error. The saving flag is reset
 * last, in the finally block.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.UserContext

internal class CapabilitySaveEffect(
    private val model: FlowModel,
    private val generation: Long,
    private val key: String?,
    private val identity: String,
    private val merchantId: String,
    private val merchant: UserContext?,
    private val selectionVersion: Long,
    private val outgoing: CapabilityWrite,
    private val loaded: MutableState<MerchantCapabilities?>,
    private val selection: MutableState<CapabilitySelection?>,
    private val pending: MutableState<CapabilityWrite?>,
    private val error: MutableState<Int?>,
    private val reloadRequired: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // The request wrapper gets a CurrentCheck over the same captured values. key!! throws
            // when key is null, and that lands in the Throwable branch as a generic save failure.
            val saved = withBusinessHoursRequest(
                model.backend.ask,
                generation,
                key!!,
                CurrentCheck(model, identity, generation, key, merchantId, merchant, selectionVersion),
            ) { model.backend.pro.saveMerchantCapabilities(outgoing.body, outgoing.version, outgoing.key) }
            // Rechecked after the await, so a response that arrives after the context changed is
            // dropped.
            if (businessCapabilitiesCurrent(model, identity, generation, key, merchantId, merchant, selectionVersion)) {
                loaded.value = saved
                selection.value = CapabilitySelection.of(saved)
                pending.value = null
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a save error.
            throw e
        } catch (api: TikramApiException) {
            if (businessCapabilitiesCurrent(model, identity, generation, key, merchantId, merchant, selectionVersion)) {
                error.value = when (api.status) {
                    403 -> R.string.bs_cap_owner_only
                    409, 412 -> R.string.bs_cap_conflict
                    422 -> R.string.bs_cap_invalid
                    else -> R.string.bs_cap_save_failed
                }
                // Only 403, 409, 412 and 422 drop the pending write. Any other status, such as
                // 500, shows the generic failure and keeps the write.
                if (api.status in setOf(403, 409, 412, 422)) pending.value = null
                // 409, 412 and 422 also ask for a reload, but 403 does not.
                if (api.status in setOf(409, 412, 422)) reloadRequired.value = true
            }
        } catch (e: Throwable) {
            if (businessCapabilitiesCurrent(model, identity, generation, key, merchantId, merchant, selectionVersion)) error.value = R.string.bs_cap_save_failed
        } finally {
            // Skipped when stale, so a stale save does not clear the flag for the current context.
            if (businessCapabilitiesCurrent(model, identity, generation, key, merchantId, merchant, selectionVersion)) saving.value = false
        }
    }
}
