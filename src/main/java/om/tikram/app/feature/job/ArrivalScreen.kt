/*
 * Draws the door check from an ArrivalUiState and sends every tap back through its callbacks,
 * keeping no state of its own. The body runs top to bottom: the pro's card, then the optional
 * check-in time, door code, direct-pay strip and job reference, then one of two button sets chosen
 * by `s.notHim`, and last the not-paying link. The screen only reads `notHim` and never sets it,
 * so whoever builds the state decides when the customer has turned the pro away.
 */
package om.tikram.app.feature.job

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.NoticeCard
import om.tikram.app.design.PillKind
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * The pro at the door: the customer checks it is the booked pro before letting them in. Once they
 * said it is someone else, the screen keeps them out and offers another pro and the emergency line.
 */
@Composable
fun ArrivalScreen(
    s: ArrivalUiState,
    onUp: () -> Unit,
    onVerify: () -> Unit,
    onReject: () -> Unit,
    onContactTech: () -> Unit,
    onEmergency: () -> Unit,
    onAnotherPro: () -> Unit,
    onNotPaying: () -> Unit = {},
    paymentBlocked: Boolean = false,
) {
    // The colour set comes from the composition local and is used here only for the secondary
    // `ink2` text.
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.jba_title, s.tech.firstName), onBack = onUp) },
        ) {
            VisitTechCard(s.tech)
            // A blank or whitespace-only check-in time hides the line completely, so no empty
            // label is shown.
            if (s.checkedInAt.isNotBlank()) {
                TikramText(stringResource(R.string.jba_checked_in, s.checkedInAt), TikramType.bodyMedium, color = c.ink2)
            }
            if (s.doorCode.isNotBlank()) TikramText(stringResource(R.string.jba_code, s.doorCode), TikramType.titleLarge)
            // Both optional lines are skipped when their value is null, with no placeholder in
            // their place.
            s.directPay?.let { DirectPayStrip(it) }
            s.jobRef?.let { TikramText(stringResource(R.string.jobs_ref, it), TikramType.bodySmall, color = c.ink2) }
            // The two branches exclude each other. Once `notHim` is true, the verify, reject and
            // message buttons are not drawn, so the customer can't confirm the pro or message them
            // from here.
            if (s.notHim) {
                NoticeCard(
                    stringResource(R.string.jba_not_him_title),
                    stringResource(R.string.jba_not_him_body),
                    IconName.warning,
                    kind = PillKind.Ember,
                )
                PrimaryButton(stringResource(R.string.jba_another_pro), onAnotherPro)
                TonalButton(stringResource(R.string.jba_emergency), onEmergency, icon = IconName.phone)
            } else {
                PrimaryButton(stringResource(R.string.jba_its_him, s.tech.firstName), onVerify, icon = IconName.check)
                TonalButton(stringResource(R.string.jba_not_him), onReject)
                TonalButton(stringResource(R.string.jbt_message, s.tech.firstName), onContactTech, icon = IconName.chat)
            }
            // This link sits outside the `notHim` branch, so both paths show it unless
            // `paymentBlocked` is set. With the defaults it is shown, and its tap does nothing.
            if (!paymentBlocked) GhostButton(stringResource(R.string.jba_not_paying), onNotPaying)
        }
        HomeIndicatorMock()
    }
}
