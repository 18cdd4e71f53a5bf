package om.tikram.app.feature.roles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.categoryColors
import om.tikram.app.design.honeyText
import om.tikram.app.design.statusBarInset

/**
 * Me > style: the household's usual style on the four sliders of the setup step. Staff and guests
 * see it [readOnly]; a failed load offers a retry while nothing has loaded.
 */
@Composable
fun StyleScreen(
    household: StylePreferences?,
    readOnly: Boolean,
    saving: Boolean,
    loadFailed: Boolean,
    onBack: () -> Unit,
    onSave: (StylePreferences) -> Unit,
    onRetry: () -> Unit,
) {
    val colors = LocalTikramColors.current
    // The edit starts from the household's style and starts again whenever a new one arrives.
    var edited by remember(household) { mutableStateOf(household) }
    val style = edited
    val enabled = !readOnly && !saving
    TikramScreen {
        ScreenContent(
            topInset = statusBarInset(),
            horizontalPadding = 16.dp,
            bottomPadding = 12.dp,
            topBar = { TikramAppBar(stringResource(R.string.rn_me_style), onBack = onBack) },
            gap = 4.dp,
            primaryAction = if (readOnly || style == null) null else {
                {
                    PrimaryButton(
                        stringResource(R.string.common_save),
                        { onSave(style) },
                        enabled = enabled && style != household,
                        loading = saving,
                    )
                }
            },
        ) {
            when {
                loadFailed -> StateBlock(StateKind.Error, stringResource(R.string.mf_state_error_title), onAction = onRetry)
                style == null -> StateBlock(StateKind.Loading, stringResource(R.string.mf_state_loading_title))
                else -> {
                    if (readOnly) ComposableSingletonsStyleScreen.lambda1(this)
                    val electrician = categoryColors(colors, "elec")
                    val plumber = categoryColors(colors, "garden")
                    val welder = categoryColors(colors, "pool")
                    StyleSlider(
                        label = stringResource(R.string.st_price),
                        icon = IconName.star,
                        names = StyleCopy.priceNames,
                        whys = StyleCopy.priceWhys,
                        selected = style.priceIndex(),
                        loved = StylePreferences.recommendedPriceIndex(),
                        accent = colors.honeyText,
                        tint = colors.honeyContainer,
                        enabled = enabled,
                        onSelect = { i -> edited = style.withPriceIndex(i) },
                    )
                    StyleSlider(
                        label = stringResource(R.string.st_parts),
                        icon = IconName.tool,
                        names = StyleCopy.partsNames,
                        whys = StyleCopy.partsWhys,
                        selected = style.partsIndex(),
                        loved = StylePreferences.recommendedPartsIndex(),
                        accent = electrician.text,
                        tint = electrician.container,
                        enabled = enabled,
                        onSelect = { i -> edited = style.withPartsIndex(i) },
                    )
                    StyleSlider(
                        label = stringResource(R.string.st_repair),
                        icon = IconName.shield,
                        names = StyleCopy.repairNames,
                        whys = StyleCopy.repairWhys,
                        selected = style.repairIndex(),
                        loved = StylePreferences.recommendedRepairIndex(),
                        accent = plumber.text,
                        tint = plumber.container,
                        enabled = enabled,
                        onSelect = { i -> edited = style.withRepairIndex(i) },
                    )
                    StyleSlider(
                        label = stringResource(R.string.st_speed),
                        icon = IconName.clock,
                        names = StyleCopy.speedNames,
                        whys = StyleCopy.speedWhys,
                        selected = style.speedIndex(),
                        loved = StylePreferences.recommendedSpeedIndex(),
                        accent = welder.text,
                        tint = welder.container,
                        enabled = enabled,
                        onSelect = { i -> edited = style.withSpeedIndex(i) },
                    )
                }
            }
        }
    }
}
