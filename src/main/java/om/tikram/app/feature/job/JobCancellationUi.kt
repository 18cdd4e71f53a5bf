/*
 * Renders a job's cancellation flow in Jetpack Compose: a red-bordered pill that opens it, and a
 * bottom sheet in a dialog that shows the cancellation quote, collects a reason and confirms. The
 * caller owns all state (stage, quote, loading and sending flags, error, chosen reason) and passes
 * it in, and every user action goes back out through callbacks, so the composables only render.
 * JobCancellationSheet wraps JobCancellationSheetContent in a dialog. The content decides what to
 * show from the quote and the stage together. canConfirmCurrentQuote gates both the reason list
 * and the confirm button.
 */
package om.tikram.app.feature.job

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import om.tikram.app.R
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.design.BodyText
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OptionCard
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.formatOmr
import om.tikram.app.design.ink
import om.tikram.app.design.line2
import om.tikram.app.feature.places.AppLocaleDialog
import om.tikram.app.flow.cancellationQuoteCanConfirm

/**
 * Entry button for the flow, colored with the theme error color. The caller supplies onClick,
 * typically to open the sheet, and can switch it off with enabled.
 */
@Composable
fun CancellationActionPill(
    stage: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The check is exact and case-sensitive, so any stage other than "booking", including an empty
    // or unknown one, gets the request wording.
    val booking = stage == "booking"
    val label = stringResource(if (booking) R.string.jc_cancel_booking else R.string.jc_cancel_request)
    // The alpha modifier comes after background and border in the chain, so a disabled pill fades
    // only its label to 55% while the border and surface keep full color. The semantics label
    // matches the visible text.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(LocalTikramColors.current.surface)
            .border(2.dp, LocalTikramColors.current.error, RoundedCornerShape(18.dp))
            .semantics { contentDescription = label }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp)
            .alpha(if (enabled) 1f else 0.55f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TikramText(
            label,
            TikramType.titleMedium,
            Modifier.fillMaxWidth(),
            LocalTikramColors.current.error,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shows the sheet content in a full-width dialog. Tapping outside the dialog is turned off here
 * because the content draws its own scrim, which handles outside taps. onDismissRequest still
 * routes any dialog dismiss request to onDismiss.
 */
@Composable
fun JobCancellationSheet(
    stage: String,
    quote: CancellationQuote?,
    loading: Boolean,
    sending: Boolean,
    error: String?,
    selectedReason: String?,
    onReason: (String?) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    cancelled: Boolean = false,
    onStartNew: () -> Unit = {},
) {
    // The app's layout direction is read here and provided again inside the dialog window.
    val appLayoutDirection = LocalLayoutDirection.current
    // usePlatformDefaultWidth = false lets the content span the whole window, so the scrim covers
    // the screen. decorFitsSystemWindows = false leaves system-bar insets to the content.
    AppLocaleDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) { _ ->
        CompositionLocalProvider(LocalLayoutDirection provides appLayoutDirection) {
            JobCancellationSheetContent(
                stage = stage,
                quote = quote,
                loading = loading,
                sending = sending,
                error = error,
                selectedReason = selectedReason,
                onReason = onReason,
                onConfirm = onConfirm,
                onDismiss = onDismiss,
                onRefresh = onRefresh,
                cancelled = cancelled,
                onStartNew = onStartNew,
            )
        }
    }
}

/**
 * Sheet body without the dialog wrapper. A caller can pass scrollState to keep or drive the scroll
 * position across recompositions. Otherwise the state is remembered here.
 */
@Composable
fun JobCancellationSheetContent(
    stage: String,
    quote: CancellationQuote?,
    loading: Boolean,
    sending: Boolean,
    error: String?,
    selectedReason: String?,
    onReason: (String?) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    cancelled: Boolean = false,
    onStartNew: () -> Unit = {},
    scrollState: ScrollState = rememberScrollState(),
) {
    // Uses the same "booking" test as the pill, so the title, the keep label and the confirm label
    // all switch together.
    val booking = stage == "booking"
    val sheetTitle = stringResource(if (booking) R.string.jc_title_booking else R.string.jc_title_request)
    val keepLabel = stringResource(if (booking) R.string.jc_keep_booking else R.string.jc_keep_request)

    // Full-screen backdrop. The sheet sits above it at the bottom, and onDismiss is attached only
    // to the backdrop Box and the close icon.
    Box(modifier = Modifier.fillMaxSize().background(LocalTikramColors.current.scrim)) {
        // Tapping the backdrop outside the sheet dismisses it.
        Box(
            Modifier
                .fillMaxSize()
                .testTag("job-cancellation-scrim")
                .clickable(onClick = onDismiss),
        )
        // The height cap comes before verticalScroll, so the scroll viewport is bounded. For
        // example, on an 800dp-tall screen the sheet grows to at most 752dp, and longer content
        // scrolls inside it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.94f)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(LocalTikramColors.current.surface)
                .clickable(enabled = false) {}
                .verticalScroll(scrollState)
                .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 28.dp)
                .testTag("job-cancellation-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // After a successful cancellation, the title changes to a past-tense cancelled
                // string. The whole quote section below is replaced by a notice and a start-new
                // button.
                val title = if (cancelled) {
                    stringResource(
                        if (booking) R.string.jc_cancelled_booking else R.string.jc_cancelled_request,
                    )
                } else {
                    sheetTitle
                }
                TikramText(
                    title,
                    TikramType.headlineSmall,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 12.dp),
                    color = LocalTikramColors.current.ink,
                )
                IconButton(
                    icon = IconName.close,
                    contentDescription = stringResource(R.string.jc_close),
                    onClick = onDismiss,
                )
            }
            if (cancelled) {
                BodyText(stringResource(R.string.jc_cancelled_notice), color = LocalTikramColors.current.ink)
                PrimaryButton(stringResource(R.string.jc_start_new), onStartNew, Modifier.fillMaxWidth())
            } else {
                // A null quote gives a null stage, which never equals the non-null stage, so this
                // is false whenever the quote is missing. For example, stage "booking" with a
                // quote for "request" hides the amounts and reasons, shows the not-allowed message
                // and disables confirm.
                val stageMatches = quote?.stage == stage
                // Loading takes priority. Even if an older quote is still held, only the loading
                // text shows, and the confirm button below is hidden too.
                when {
                    loading -> BodyText(stringResource(R.string.jc_loading), color = LocalTikramColors.current.ink)
                    quote == null -> {
                        BodyText(stringResource(R.string.jc_quote_unavailable), color = LocalTikramColors.current.ink)
                        // With no quote, the only way forward is this refresh action. It is
                        // disabled while a cancel request is being sent.
                        FlexibleAction(stringResource(R.string.jc_refresh), false, !sending, onRefresh)
                    }
                    else -> {
                        // Blank or whitespace-only policy text is skipped, so an empty card never
                        // shows.
                        if (!quote.policyText.isNullOrBlank()) {
                            TikramCard(padding = 16.dp, spacing = 14.dp) {
                                BodyText(quote.policyText, color = LocalTikramColors.current.ink)
                            }
                        }
                        // The held and release amounts appear only when the quote's
                        // refundOrRelease is "release_authorisation" and the quote passes the
                        // shared confirm check. Other quote kinds show no amount card.
                        if (stageMatches && quote.refundOrRelease == "release_authorisation" &&
                            canShowAuthorizationQuote(quote)
                        ) {
                            // listOfNotNull drops any amount that is absent. For example,
                            // heldBaisa 5000 with refundBaisa null gives one row, and with both
                            // null the card is skipped entirely.
                            val amounts = listOfNotNull(
                                quote.heldBaisa?.let {
                                    stringResource(R.string.jc_held_amount) to formatOmr(it)
                                },
                                quote.refundBaisa?.let {
                                    stringResource(R.string.jc_release_amount) to formatOmr(it)
                                },
                            )
                            if (amounts.isNotEmpty()) {
                                TikramCard(
                                    modifier = Modifier.testTag("job-cancellation-authorization-amounts"),
                                    padding = 16.dp,
                                    spacing = 12.dp,
                                ) {
                                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Each row puts the label on the left, weighted to wrap,
                                        // and the formatted amount on the right.
                                        amounts.forEach { (label, value) ->
                                            Row(
                                                Modifier.fillMaxWidth(),
                                                verticalAlignment = Alignment.Top,
                                                horizontalArrangement = Arrangement.SpaceBetween,
                                            ) {
                                                BodyText(
                                                    label,
                                                    modifier = Modifier
                                                        .weight(1f)
                                                        .padding(end = 12.dp),
                                                    color = LocalTikramColors.current.ink,
                                                )
                                                TikramText(
                                                    value,
                                                    TikramType.bodyLarge,
                                                    color = LocalTikramColors.current.ink,
                                                    fontWeight = FontWeight.SemiBold,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A quote that already carries a reason also falls into the else branch.
                        // It then shows the not-allowed text instead of the reason list, even if
                        // the stage matches.
                        if (stageMatches && quote.reason == null && canConfirmCurrentQuote(quote, stage)) {
                            BodyText(stringResource(R.string.jc_reason_heading), color = LocalTikramColors.current.ink)
                            // Each code string here is what onReason receives. The same code also
                            // forms the option's test tag, such as job-cancellation-reason-other.
                            ReasonOption(
                                "changed_mind",
                                stringResource(R.string.jc_reason_changed_mind),
                                selectedReason,
                                onReason,
                                enabled = !sending && !loading,
                            )
                            ReasonOption(
                                "fixed_myself",
                                stringResource(R.string.jc_reason_fixed_myself),
                                selectedReason,
                                onReason,
                                enabled = !sending && !loading,
                            )
                            ReasonOption(
                                "too_expensive",
                                stringResource(R.string.jc_reason_too_expensive),
                                selectedReason,
                                onReason,
                                enabled = !sending && !loading,
                            )
                            ReasonOption(
                                "found_other",
                                stringResource(R.string.jc_reason_found_other),
                                selectedReason,
                                onReason,
                                enabled = !sending && !loading,
                            )
                            ReasonOption(
                                "other",
                                stringResource(R.string.jc_reason_other),
                                selectedReason,
                                onReason,
                                enabled = !sending && !loading,
                            )
                        } else {
                            // This branch covers a stage mismatch, a quote that fails the confirm
                            // check, and a quote that already has a reason. Refresh is offered so
                            // the caller can fetch a current quote.
                            BodyText(
                                stringResource(R.string.jc_not_allowed),
                                color = LocalTikramColors.current.error,
                            )
                            FlexibleAction(stringResource(R.string.jc_refresh), false, !sending, onRefresh)
                        }
                        // The error text appears only when a quote is present and loading is
                        // false. During loading or with no quote, it is not shown.
                        if (!error.isNullOrBlank()) {
                            BodyText(error, color = LocalTikramColors.current.error)
                        }
                    }
                }
                // The keep action calls onDismiss, the same as the close icon and the scrim. It is
                // locked only while sending, so the user cannot leave mid-request through it.
                FlexibleAction(keepLabel, danger = false, enabled = !sending, onClick = onDismiss)
                if (quote != null && !loading && !cancelled) {
                    // The button is shown for any loaded quote but is enabled only when
                    // canConfirmCurrentQuote passes and nothing is being sent. A blocked quote
                    // therefore still shows a greyed confirm button. The chosen reason does not
                    // affect whether it is enabled.
                    CancellationConfirmButton(
                        label = stringResource(
                            if (booking) R.string.jc_confirm_booking else R.string.jc_confirm_request,
                        ),
                        enabled = canConfirmCurrentQuote(quote, stage) && !sending,
                        onClick = onConfirm,
                    )
                }
            }
        }
    }
}

/**
 * Selectable reason card that works as a single-choice toggle through the caller's selectedReason
 * state.
 */
@Composable
private fun ReasonOption(
    code: String,
    label: String,
    selected: String?,
    onReason: (String?) -> Unit,
    enabled: Boolean,
) {
    // Tapping the already-selected option clears the choice by sending null. Tapping any other
    // option selects it. For example, with "other" selected, tapping "other" sends null and
    // tapping "fixed_myself" sends "fixed_myself".
    val isSelected = selected == code
    OptionCard(
        text = label,
        selected = isSelected,
        onClick = { onReason(if (selected == code) null else code) },
        modifier = Modifier.testTag("job-cancellation-reason-$code"),
        enabled = enabled,
    )
}

/**
 * Destructive confirm button. When disabled, it switches from the error fill to the line2 fill
 * rather than fading, and its label stays white.
 */
@Composable
private fun CancellationConfirmButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (enabled) LocalTikramColors.current.error else LocalTikramColors.current.line2)
            .semantics { contentDescription = label }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .testTag("job-cancellation-confirm"),
        contentAlignment = Alignment.Center,
    ) {
        TikramText(
            label,
            TikramType.titleMedium,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Outlined full-width action. The danger flag swaps the border and text to the error color. Every
 * call in this file passes false.
 */
@Composable
private fun FlexibleAction(
    label: String,
    danger: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val border = if (danger) LocalTikramColors.current.error else LocalTikramColors.current.line2
    val text = if (danger) LocalTikramColors.current.error else LocalTikramColors.current.ink
    // The alpha sits after background and border, so a disabled action dims only its label to 52%.
    // The test tag comes from the label text's hash, so it changes whenever the displayed string
    // changes, including between locales.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(LocalTikramColors.current.surface)
            .border(1.5.dp, border, RoundedCornerShape(18.dp))
            .alpha(if (enabled) 1f else 0.52f)
            .semantics { contentDescription = label }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .testTag("job-cancellation-action-${label.hashCode()}"),
        contentAlignment = Alignment.Center,
    ) {
        TikramText(
            label,
            TikramType.titleMedium,
            color = text,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Delegates entirely to cancellationQuoteCanConfirm. The amount card and the confirm gate
 * therefore use the same quote check.
 */
private fun canShowAuthorizationQuote(quote: CancellationQuote): Boolean = cancellationQuoteCanConfirm(quote)

/**
 * Requires the quote's stage to equal the sheet's stage, then applies the shared quote check. That
 * check runs twice because canShowAuthorizationQuote calls the same function. This result decides
 * both whether reasons are listed and whether confirm is enabled.
 */
private fun canConfirmCurrentQuote(quote: CancellationQuote, stage: String): Boolean =
    quote.stage == stage &&
        cancellationQuoteCanConfirm(quote) &&
        canShowAuthorizationQuote(quote)
