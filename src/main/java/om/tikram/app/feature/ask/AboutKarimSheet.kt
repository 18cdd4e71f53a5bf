/*
 * Shows the About text as a bottom sheet inside a full-screen dialog and also provides width
 * helpers for Ask sheet stages. AboutKarimSheet keeps one FocusRequester and hosts
 * AboutKarimSheetContent in a Dialog. The content draws a scrim behind a bottom-aligned card. The
 * dialog's dismiss request, a scrim tap and the close button all call the same onClose. After the
 * first frame, focus moves onto the card. For the width helper, a wide window at 599 dp gives
 * false and the same window at 600 dp gives true.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import om.tikram.app.R
import om.tikram.app.design.AdaptiveWindowInfo
import om.tikram.app.design.BodyText
import om.tikram.app.design.EyebrowText
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink

/**
 * Column cap for Ask sheet stages in medium/expanded windows.
 */
val DescribeEntryColumnMaxWidth = 600.dp

/** Two-column layout only on medium/expanded *and* a screen at least 600 dp wide. */
fun describeEntryUsesColumn(window: AdaptiveWindowInfo, screenWidthDp: Int): Boolean =
    window.isWide && screenWidthDp >= 600

/**
 * "About Karim" sheet: the About content presented as a dismissible sheet in a
 * full-bleed dialog.
 */
@Composable
internal fun AboutKarimSheet(onClose: () -> Unit) {
    // remember keeps one requester across recompositions, so the LaunchedEffect keyed on it runs
    // once per showing rather than refocusing on every recomposition.
    val focusRequester = remember { FocusRequester() }
    // Turning off the platform default width lets the content span the whole window, and
    // decorFitsSystemWindows = false lets the scrim extend behind the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The requester comes in as a parameter, so any other host of the content must supply one
        // that stays stable across recompositions.
        AboutKarimSheetContent(onClose = onClose, focusRequester = focusRequester)
    }
}

@Composable
internal fun AboutKarimSheetContent(onClose: () -> Unit, focusRequester: FocusRequester) {
    val colors = LocalTikramColors.current
    val aboutTitle = stringResource(R.string.about_karim_title)
    // One string serves as the scrim's spoken label and click label and as the button text, so
    // both dismiss targets announce the same action.
    val closeTalkback = stringResource(R.string.consent_ai_more_close)
    // Wait one frame so the sheet is laid out, then move focus onto it.
    LaunchedEffect(focusRequester) { withFrameNanos { }; focusRequester.requestFocus() }
    // The scrim is declared first, so it lies beneath the card, and BottomCenter pins the card to
    // the bottom edge.
    Box(
        modifier = Modifier.fillMaxSize().testTag("about-karim-sheet"),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Scrim — tapping it dismisses the sheet.
        Box(
            Modifier.fillMaxSize().background(colors.scrim)
                .semantics { contentDescription = closeTalkback }
                .clickable(onClickLabel = closeTalkback, role = Role.Button, onClick = onClose)
                .testTag("about-karim-scrim"),
        )
        // focusRequester comes before focusable in the chain, so requestFocus lands on this card's
        // focus node.
        Sheet(
            modifier = Modifier
                .testTag("about-karim-card")
                // Absorb taps on the card itself so they never fall through to the
                // scrim dismiss target behind it.
                .pointerInput(Unit) { detectTapGestures { } }
                .semantics {
                    // Accessibility services announce the card by this title when the pane
                    // appears.
                    paneTitle = aboutTitle
                    // The card's children are read together as one group before screen readers
                    // move to other content.
                    isTraversalGroup = true
                }
                .focusRequester(focusRequester)
                .focusable(),
        ) {
            // This reuses the paneTitle string, so the spoken pane name matches the visible
            // heading.
            TikramText(aboutTitle, TikramType.headlineSmall, Modifier.testTag("about-karim-title"), colors.ink)
            BodyText(
                stringResource(R.string.about_karim_body),
                Modifier.padding(top = 12.dp).testTag("about-karim-body"),
            )
            EyebrowText(
                stringResource(R.string.about_karim_why_title),
                Modifier.padding(top = 16.dp).testTag("about-karim-why-title"),
            )
            BodyText(
                stringResource(R.string.about_karim_why_body),
                Modifier.padding(top = 4.dp).testTag("about-karim-why-body"),
            )
            // This fixed gap separates the text block from the close button.
            Spacer(Modifier.height(18.dp))
            // The sheet offers no confirm action, because its only button dismisses exactly as the
            // scrim does.
            PrimaryButton(
                stringResource(R.string.consent_ai_more_close),
                onClick = onClose,
                modifier = Modifier.testTag("about-karim-ok"),
            )
        }
    }
}
