/*
 * Shows a change order the pro raised, as given by ChangeOrderUiState. The only state it holds is
 * the bitmaps it loads for each photo. Photos come through the caller's `loadPhoto`, one
 * `produceState` per media id. A card then sets the extra line against what was paid and the new
 * total, followed by the optional diagnosis math, direct pay and job reference. Approve and
 * decline appear only when `canApprove` and `canDecline` allow them, and `ownerName`, when set,
 * names who decides.
 */
package om.tikram.app.feature.job

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.KvRow
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.ask.PhotoNote

/**
 * Extra work the pro asks to add: what they found, the line and its amount, what was paid so far
 * and the new total, with the diagnosis math when a visit fee counts. Members who may decide
 * approve or decline; the others see who decides.
 */
@Composable
fun ChangeOrderScreen(
    state: ChangeOrderUiState,
    onBack: () -> Unit,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
    onAskTech: () -> Unit,
    contactBlocked: Boolean = false,
    loadPhoto: suspend (PhotoNote) -> ByteArray? = { null },
) {
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.jbw_co_title, state.tech.firstName), onBack = onBack) },
        ) {
            TikramText(state.found, TikramType.titleLarge)
            if (state.foundSub.isNotBlank()) TikramText(state.foundSub, TikramType.bodyMedium, color = c.ink2)
            // Each media id gets its own `produceState`, which starts at null and is keyed on the
            // id. A new id restarts the load; recomposing with the same id does not load it again.
            state.photoMediaIds.forEach { id ->
                val bitmap by produceState<Bitmap?>(null, id) {
                    // Only `mediaId` varies in the PhotoNote: the text is always `found` and the
                    // second argument is empty. If the loader returns null (the default always
                    // does) or the bytes fail to decode, the bitmap stays null.
                    value = loadPhoto(PhotoNote(state.found, "", mediaId = id))?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
                bitmap?.let { Image(it.asImageBitmap(), state.found, Modifier.fillMaxWidth()) }
            }
            TikramCard {
                KvRow(state.line, state.lineAmount)
                if (state.lineSub.isNotBlank()) TikramText(state.lineSub, TikramType.bodySmall, color = c.ink2)
                // The label depends on `changeOrderWasLabel`: the result `Total` picks the "total"
                // wording, and any other result picks "paid so far". The value shown is
                // `paidSoFar` in both cases.
                KvRow(stringResource(if (changeOrderWasLabel(state) == ChangeOrderWasLabel.Total) R.string.jbc_total else R.string.jbc_paid_so_far), state.paidSoFar)
                KvRow(stringResource(R.string.jbc_new_total), state.newTotal, emphasized = true)
            }
            state.diagnosisMath?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
            state.directPay?.let { DirectPayStrip(it) }
            state.jobRef?.let { TikramText(stringResource(R.string.jobs_ref, it), TikramType.bodySmall, color = c.ink2) }
            // The approve label uses `approveAmount` when it is set and falls back to
            // `lineAmount`. For example, if `approveAmount` is null, the label carries the same
            // amount as the line above.
            if (state.canApprove) PrimaryButton(stringResource(R.string.jbc_approve, state.approveAmount ?: state.lineAmount), onApprove)
            if (state.canDecline) TonalButton(stringResource(R.string.jbc_decline), onDecline)
            state.ownerName?.let { TikramText(stringResource(R.string.jbc_owner_approves, it), TikramType.bodyMedium, color = c.ink2) }
            // Asking the pro is hidden when contact is blocked. Approve and decline don't depend
            // on that flag.
            if (!contactBlocked) GhostButton(stringResource(R.string.jbc_ask, state.tech.firstName), onAskTech)
        }
        HomeIndicatorMock()
    }
}
