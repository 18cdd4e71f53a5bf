/*
 * Shows a licence form for the electrical and gas trades, with optional statements for other
 * trades behind a toggle, and hands the result to onContinue. LicenceScreen keeps each field in
 * rememberSaveable state and seeds it from the LicenceBook. A LaunchedEffect re-seeds the fields
 * when the book or the required trades change. The other trades are held as one encoded
 * LicenceBook string, decoded for display and re-encoded on every edit. TradeChip, LicenceField
 * and noneWhy render the toggles, the fields and the "no licence" caption, and tradeCaption picks
 * a label by language.
 */
package om.tikram.app.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import om.tikram.app.R
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.BackButton
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramCategoryMeta
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import java.util.Locale

/**
 * Licence statements for the electrical and gas trades, plus optional
 * statements for other trades.
 *
 * Trades in [requiredTrades] start offered, and their chips can't be
 * switched off.
 */
@Composable
internal fun LicenceScreen(
    book: LicenceBook,
    language: String,
    onBack: () -> Unit,
    onContinue: (electrical: String, gas: String, other: Map<String, String>, includedCodes: Set<String>) -> Unit,
    requiredTrades: Set<String> = emptySet(),
    saving: Boolean = false,
) {
    val c = LocalTikramColors.current

    // Each field starts from the book's statement for its trade; a missing statement becomes an
    // empty string.
    var electrical by rememberSaveable { mutableStateOf(book.statement("elec").orEmpty()) }
    var gas by rememberSaveable { mutableStateOf(book.statement("gas").orEmpty()) }
    // A trade starts offered when it is required or the book already states
    // a licence for it.
    var offerElec by rememberSaveable {
        // stated returns null when the text states no licence, so a non-blank entry that states
        // none leaves this chip off.
        mutableStateOf("elec" in requiredTrades || LicenceStatement.stated(book.statement("elec")) != null)
    }
    var offerGas by rememberSaveable {
        mutableStateOf("gas" in requiredTrades || LicenceStatement.stated(book.statement("gas")) != null)
    }
    var optionalRaw by rememberSaveable {
        // Other trades are kept as an encoded String, a type rememberSaveable can store without a
        // custom saver; elec and gas are filtered out because they have their own fields.
        mutableStateOf(LicenceBook(book.byTrade.filterKeys { it != "elec" && it != "gas" }).encode())
    }
    var showOthers by rememberSaveable {
        // The other-trades section starts open when the book already holds any trade besides elec
        // and gas.
        mutableStateOf(book.byTrade.keys.any { it != "elec" && it != "gas" })
    }

    // Runs when the book or the required trades change: required trades are
    // switched on, and empty fields are filled from the book.
    val requiredKey = requiredTrades.sorted().joinToString(",")
    // Keys are strings, so the effect reruns on a change of content rather than of object
    // identity; sorting makes the required key independent of set order, e.g. {gas, elec} gives
    // "elec,gas".
    val bookKey = book.encode()
    // A required chip is forced on every time, but fields are filled only while all three are
    // empty, so text the user typed is never overwritten.
    LaunchedEffect(bookKey, requiredKey) {
        if ("elec" in requiredTrades) offerElec = true
        if ("gas" in requiredTrades) offerGas = true
        // Nothing entered yet: fill the fields from the book.
        if (electrical.isEmpty() && gas.isEmpty() && optionalRaw.isEmpty()) {
            electrical = book.statement("elec").orEmpty()
            gas = book.statement("gas").orEmpty()
            val optional = LicenceBook(book.byTrade.filterKeys { it != "elec" && it != "gas" })
            optionalRaw = optional.encode()
            if (optional.byTrade.isNotEmpty()) showOthers = true
            // A trade whose seeded text states a licence is offered even when it is not required.
            if (LicenceStatement.stated(electrical) != null) offerElec = true
            if (LicenceStatement.stated(gas) != null) offerGas = true
        }
    }

    // Trades currently offered, derived from the toggles.
    val offered = buildSet { if (offerElec) add("elec"); if (offerGas) add("gas") }
    // continueReady checks the entered statements against the currently offered trades, and the
    // result drives the button, the hint text and the enabled state.
    val canFinish = LicenceStatement.continueReady(offered, electrical, gas)

    TikramScreen {
        // On continue, both field texts are passed even for a trade switched off; offered goes out
        // as includedCodes to say which trades count. The button is also disabled while saving.
        ScreenContent(
            topInset = statusBarInset(),
            bottomInset = 0.dp,
            topBar = { BackButton(onClick = onBack) },
            action = {
                PrimaryButton(
                    label = stringResource(R.string.ob_lic_cta),
                    onClick = {
                        onContinue(electrical, gas, LicenceBook.decode(optionalRaw).byTrade, offered)
                    },
                    enabled = canFinish && !saving,
                )
            },
        ) {
            TikramText(stringResource(R.string.ob_lic_title), TikramType.headlineMedium, color = c.ink)
            BodyText(stringResource(R.string.ob_lic_body), Modifier.padding(top = 8.dp), muted = true)

            Spacer(Modifier.height(18.dp))
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TikramText(stringResource(R.string.ob_lic_pick), TikramType.bodySmall, color = c.ink2)
                // Toggle chips for electrical and gas; a required trade's chip
                // can't be switched off.
                ChipRow {
                    // A required trade's chip is locked, so TradeChip ignores taps that would
                    // switch it off.
                    TradeChip(
                        label = stringResource(R.string.ob_lic_elec),
                        on = offerElec,
                        locked = "elec" in requiredTrades,
                        onChange = { offerElec = it },
                    )
                    TradeChip(
                        label = stringResource(R.string.ob_lic_gas),
                        on = offerGas,
                        locked = "gas" in requiredTrades,
                        onChange = { offerGas = it },
                    )
                }
                // No trade offered: no statement is needed.
                if (offered.isEmpty()) {
                    TikramText(stringResource(R.string.ob_lic_not_needed), TikramType.bodySmall, color = c.ink2)
                }

                // One field per offered trade.
                if (offerElec) {
                    // Hiding a field keeps its text in state, so switching the chip back on shows
                    // the earlier entry.
                    LicenceField(stringResource(R.string.ob_lic_elec), electrical, { electrical = it })
                }
                if (offerGas) {
                    LicenceField(stringResource(R.string.ob_lic_gas), gas, { gas = it })
                }
                // With both trades offered, the general hint is shown. In any other case,
                // including when only one trade is offered, the single-trade hint is shown.
                if (!canFinish) {
                    // Tell the provider what is still missing.
                    val need = if (offerElec && offerGas) R.string.ob_lic_need else R.string.ob_lic_need_one
                    TikramText(stringResource(need), TikramType.bodySmall, color = c.ink2)
                }

                // Optional statements for other trades, behind a toggle.
                TonalButton(stringResource(R.string.ob_lic_other), { showOthers = !showOthers })
                if (showOthers) {
                    // This local book shadows the parameter and is decoded fresh on each
                    // recomposition from the saved string.
                    val book = LicenceBook.decode(optionalRaw)
                    // Each edit writes the trade into the decoded copy with required = false and
                    // re-encodes the whole set back into optionalRaw.
                    LicenceStatement.OTHER_TRADES.forEach { trade ->
                        LicenceField(
                            label = tradeCaption(trade, language),
                            value = book.statement(trade).orEmpty(),
                            onValueChange = { optionalRaw = book.put(trade, it, required = false).encode() },
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        HomeIndicatorMock()
    }
}

/**
 * Renders a chip that is Selected when on and Ghost when off. A tap flips the value, unless the
 * chip is both on and locked, in which case the tap is dropped. A locked chip that is off can
 * still be switched on.
 */
@Composable
private fun TradeChip(label: String, on: Boolean, locked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping a locked chip that is on does nothing.
    Chip(
        text = label,
        style = if (on) ChipStyle.Selected else ChipStyle.Ghost,
        onClick = { if (!(on && locked)) onChange(!on) },
    )
}

/**
 * Shows a text field with the shared hint placeholder. Below it, the caption from noneWhy appears
 * for non-blank text that states no licence. Empty or blank text shows no caption.
 */
@Composable
private fun LicenceField(label: String, value: String, onValueChange: (String) -> Unit) {
    val c = LocalTikramColors.current
    Field(
        label = label,
        value = value,
        onValueChange = onValueChange,
        placeholder = stringResource(R.string.ob_lic_hint),
    )
    // Caption below the field when the entry states no licence.
    noneWhy(value)?.let {
        TikramText(it, TikramType.bodySmall, color = c.ink2, modifier = Modifier.padding(top = 6.dp))
    }
}

/** The note under a field whose non-blank value states no licence; null otherwise. */
@Composable
private fun noneWhy(value: String): String? =
    if (value.isNotBlank() && LicenceStatement.stated(value) == null) {
        stringResource(R.string.ob_lic_none_why)
    } else null

/**
 * Maps a trade code to its pair of labels, and any unknown code falls back to the handy labels.
 * Only the primary language subtag is compared: "ar-OM" and "AR" give index 0, while "en-US" gives
 * 1. Lowercasing with Locale.US keeps the comparison independent of the device's case rules.
 */
private fun tradeCaption(code: String, language: String): String {
    val labels = when (code) {
        "plumb" -> TikramCategoryMeta.Labels.plumb
        "ac" -> TikramCategoryMeta.Labels.ac
        "garden" -> TikramCategoryMeta.Labels.garden
        "pool" -> TikramCategoryMeta.Labels.pool
        "cctv" -> TikramCategoryMeta.Labels.cctv
        "appl" -> TikramCategoryMeta.Labels.appl
        "pest" -> TikramCategoryMeta.Labels.pest
        "clean" -> TikramCategoryMeta.Labels.clean
        "water" -> TikramCategoryMeta.Labels.water
        "wood" -> TikramCategoryMeta.Labels.wood
        "movers" -> TikramCategoryMeta.Labels.movers
        "clay" -> TikramCategoryMeta.Labels.clay
        "paint" -> TikramCategoryMeta.Labels.paint
        else -> TikramCategoryMeta.Labels.handy
    }
    // Arabic label first, the other language second.
    return labels[if (language.substringBefore('-').lowercase(Locale.US) == "ar") 0 else 1]
}
