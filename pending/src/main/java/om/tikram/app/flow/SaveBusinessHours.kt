/*
 * Saves edited merchant hours and writes the outcome into Compose state, but only while the
 * request still matches the model's current identity, this save attempt and the draft revision.
 * The same three-part check guards the request, the success write and each error write, so a late
 * response never overwrites a newer attempt or a newer draft.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.MerchantHours

internal suspend fun saveBusinessHours(
    model: FlowModel,
    requestGeneration: Long,
    requestKey: String,
    requestOwner: String,
    requestMerchant: String,
    requestVersion: Long,
    attempt: Long,
    revision: Long,
    androidContext: Context,
    saveAttemptState: MutableState<Long>,
    draftRevisionState: MutableState<Long>,
    outgoing: MerchantHours,
    editorState: MutableState<BusinessHoursEditorState?>,
    saveErrorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        // The currency predicate is passed along with the save action, which calls
        // saveMerchantHours.
        val saved = withBusinessHoursRequest(model.backend.ask, requestGeneration, requestKey, {
            model.isCurrent(requestOwner, requestGeneration, requestKey, requestMerchant, requestVersion) &&
                saveAttemptState.value == attempt &&
                draftRevisionState.value == revision
        }) { saveMerchantHours(model, outgoing) }
        if (
            model.isCurrent(requestOwner, requestGeneration, requestKey, requestMerchant, requestVersion) &&
            saveAttemptState.value == attempt &&
            draftRevisionState.value == revision
        ) {
            // The editor is rebuilt from the hours the server returned rather than from the
            // outgoing draft.
            editorState.value = BusinessHoursEditorState(saved)
        }
    } catch (cancellation: CancellationException) {
        // Rethrown ahead of the Throwable catch so cancellation is not shown as a save error;
        // finally still runs.
        throw cancellation
    } catch (cause: TikramApiException) {
        if (
            model.isCurrent(requestOwner, requestGeneration, requestKey, requestMerchant, requestVersion) &&
            saveAttemptState.value == attempt &&
            draftRevisionState.value == revision
        ) {
            // A 422 for field "weekly" shows bh_invalid_weekly, while a 422 for an unlisted field
            // or a status other than 403 falls back to bh_save_failed.
            val message = when (cause.status) {
                422 -> when (cause.field) {
                    "weekly" -> androidContext.getString(R.string.bh_invalid_weekly)
                    "closures" -> androidContext.getString(R.string.bh_invalid_closures)
                    else -> androidContext.getString(R.string.bh_save_failed)
                }
                403 -> androidContext.getString(R.string.bh_owner_only)
                else -> androidContext.getString(R.string.bh_save_failed)
            }
            saveErrorState.value = message
        }
    } catch (cause: Throwable) {
        if (
            model.isCurrent(requestOwner, requestGeneration, requestKey, requestMerchant, requestVersion) &&
            saveAttemptState.value == attempt &&
            draftRevisionState.value == revision
        ) {
            saveErrorState.value = androidContext.getString(R.string.bh_save_failed)
        }
    } finally {
        // Skips the revision check, so editing during the save still clears the saving flag, while
        // a newer attempt keeps its own flag.
        if (
            model.isCurrent(requestOwner, requestGeneration, requestKey, requestMerchant, requestVersion) &&
            saveAttemptState.value == attempt
        ) {
            savingState.value = false
        }
    }
}
