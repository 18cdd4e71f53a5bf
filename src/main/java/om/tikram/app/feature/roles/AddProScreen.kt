/*
 * Renders a stateless form for adding a pro profile. Field values, the picked kind and the saving
 * and waiting flags all come in as parameters, and each edit or tap goes back out through a
 * callback. The waiting flag switches both the body and the bottom bar between the form and a
 * pending-review state. One AddProNotice value decides which inline field error or which banner
 * appears. While saving, fields get enabled = false, kind taps are dropped, and the primary button
 * gets loading = true.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.OptionCard
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.RadioGroup
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.SmallText
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink
import om.tikram.app.design.statusBarInset
import om.tikram.app.flow.AddProNotice

/**
 * Trade name, business kind and CR number form for adding a pro profile.
 * While [waiting], the form body is replaced by a pending-review state.
 */
@Composable
fun AddProScreen(
    tradeName: String,
    onTradeName: (String) -> Unit,
    kind: String?,
    onKind: (String) -> Unit,
    crNumber: String,
    onCr: (String) -> Unit,
    saving: Boolean,
    waiting: Boolean,
    notice: AddProNotice?,
    onSubmit: () -> Unit,
    onChange: () -> Unit,
    onBack: () -> Unit,
) {
    // Theme colors read from the composition local, used below for the icon badge, the headline,
    // and the kind error text.
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            topInset = statusBarInset(),
            horizontalPadding = 0.dp,
            topBar = { TikramAppBar(stringResource(R.string.ap_title), onBack = onBack) },
            bottomSpacing = 4.dp,
            bottomBar = {
                if (waiting) {
                    // In waiting mode the primary button reuses onSubmit as a retry. The ghost
                    // button calls onChange and is disabled while saving, so it cannot fire during
                    // a submit already in progress.
                    PrimaryButton(stringResource(R.string.ap_try), onSubmit, loading = saving)
                    GhostButton(stringResource(R.string.ap_change), onChange, enabled = !saving)
                } else {
                    // Outside waiting there is a single submit button, which shows loading while
                    // saving is true.
                    PrimaryButton(stringResource(R.string.ap_cta), onSubmit, loading = saving)
                }
            },
        ) {
            // The waiting branch never reads notice, so it shows no field errors or banners. For
            // example, waiting true with notice Failed draws only the pending-review content.
            if (waiting) {
                Spacer(Modifier.height(12.dp))
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(c.honeyContainer),
                        contentAlignment = Alignment.Center,
                    ) { TikramIcon(IconName.clock, c.honeyText, 28.dp) }
                    TikramText(
                        stringResource(R.string.ap_wait_title),
                        TikramType.headlineMedium, color = c.ink,
                        fontWeight = FontWeight.Bold,
                    )
                    BodyText(stringResource(R.string.ap_wait_body), muted = true)
                }
            } else {
                BodyText(
                    stringResource(R.string.ap_sub), Modifier.padding(top = 8.dp),
                    muted = true, serif = true,
                )
                Spacer(Modifier.height(18.dp))
                // The error text is passed only when notice is exactly Name, and null otherwise.
                Field(
                    label = stringResource(R.string.ap_name),
                    value = tradeName,
                    onValueChange = onTradeName,
                    placeholder = stringResource(R.string.ap_name_hint),
                    error = if (notice == AddProNotice.Name) stringResource(R.string.ap_name_err) else null,
                    enabled = !saving,
                )
                Spacer(Modifier.height(18.dp))
                RadioGroup(stringResource(R.string.ap_kind)) {
                    // A card shows as selected only when kind equals its literal key, so a null or
                    // unknown kind leaves both cards unselected. A tap while saving is dropped
                    // inside the lambda rather than by disabling the card.
                    OptionCard(
                        stringResource(R.string.ap_independent),
                        stringResource(R.string.ap_independent_sub),
                        kind == "omani_independent",
                        { if (!saving) onKind("omani_independent") },
                        icon = IconName.tool,
                    )
                    Spacer(Modifier.height(10.dp))
                    OptionCard(
                        stringResource(R.string.ap_company),
                        stringResource(R.string.ap_company_sub),
                        kind == "company",
                        { if (!saving) onKind("company") },
                        icon = IconName.building,
                    )
                }
                // A name error with no kind picked also flags the missing kind.
                if (notice == AddProNotice.Kind || (notice == AddProNotice.Name && kind == null)) {
                    // With notice Name and kind "company" only the name error shows. With notice
                    // Name and kind null both the name and kind errors show.
                    SmallText(
                        stringResource(R.string.ap_kind_err),
                        Modifier.padding(top = 8.dp), color = c.error,
                    )
                }
                Spacer(Modifier.height(18.dp))
                // The CR field takes no error argument, so no notice value flags it.
                Field(
                    label = stringResource(R.string.ap_cr),
                    value = crNumber,
                    onValueChange = onCr,
                    placeholder = stringResource(R.string.ap_cr_hint),
                    enabled = !saving,
                )
                BodyText(
                    stringResource(R.string.ap_kyb), Modifier.padding(top = 14.dp),
                    serif = true,
                )
                // Only Offline and Failed map to a text and style pair. Name, Kind and null map to
                // no banner, so one notice never produces both a field error and a banner.
                val banner = when (notice) {
                    AddProNotice.Offline -> stringResource(R.string.ap_offline) to BannerKind.Offline
                    AddProNotice.Failed -> stringResource(R.string.ap_failed) to BannerKind.Error
                    else -> null
                }
                if (banner != null) {
                    val (text, bannerKind) = banner
                    Banner(text, bannerKind, Modifier.padding(top = 14.dp))
                }
            }
            // This spacer sits outside the if, so it follows the content in both the waiting and
            // form states.
            Spacer(Modifier.height(12.dp))
        }
        // This is placed after ScreenContent inside TikramScreen, so it is drawn whichever branch
        // is shown.
        HomeIndicatorMock()
    }
}
