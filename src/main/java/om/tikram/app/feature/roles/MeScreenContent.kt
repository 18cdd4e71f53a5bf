/*
 * Lays out the Me screen's body from a MeUiState and passes every user action back through the
 * callbacks. It keeps no state of its own apart from scroll positions. A BoxWithConstraints
 * measures the width left above the nav bar. That width, together with the window info, chooses
 * between the two-pane branch and the single-column branch. The header, identity block and
 * settings rows are each built once as composable lambdas, and whichever branch runs places them.
 * The confirmation sheets and the home indicator come after the main column in the same box scope.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.LocalAdaptiveWindowInfo
import om.tikram.app.design.adaptiveListDetailLayout
import om.tikram.app.design.AdaptiveListDetailScaffold
import om.tikram.app.design.adaptiveSingleColumnMaxWidthDp
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.DashedRule
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.lineSoft
import om.tikram.app.design.statusBarInset

/**
 * Profile card, "Switch role" row and settings rows. On expanded windows the identity and the
 * settings render as two panes; otherwise they stack in one scrolling column. When [MeUiState.tabs]
 * is empty the [RoleNavBar] is not shown. The sign-out and AI-withdraw sheets are driven by
 * [MeUiState.confirmSignOut] and [MeUiState.confirmAiWithdraw].
 */
@Composable
internal fun MeScreenContent(
    state: MeUiState,
    onConfirmSignOut: () -> Unit,
    onCancelSignOut: () -> Unit,
    onConfirmAiWithdraw: () -> Unit,
    onCancelAiWithdraw: () -> Unit,
    onTab: (Int) -> Unit,
    onBell: () -> Unit,
    photo: ImageBitmap?,
    onPhoto: (() -> Unit)?,
    onHome: (() -> Unit)?,
    onSwitch: () -> Unit,
    onRow: (MeRowKind) -> Unit,
    screen: BoxScope,
) {
    // [MeScreen] draws the [TikramScreen] frame; its box scope places the home indicator.
    with(screen) {
        // The body takes weight 1f, so the nav bar, when present, keeps its own height at the
        // bottom and the body gets the rest.
        Column(Modifier.fillMaxSize()) {
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val window = LocalAdaptiveWindowInfo.current
                // Taking a Modifier lets each branch pad the same header differently. The two-pane
                // header starts 28dp in. The single-column header adds 4dp to the column's own
                // 16dp, which gives 20dp from the edge.
                val header: @Composable (Modifier) -> Unit = { m ->
                    PageHeader(
                        title = stringResource(R.string.rn_me_title),
                        modifier = m,
                        trailing = { meScreenBell(onBell, state) },
                    )
                }

                // Both branches use this block, so the profile card and the switch-role row appear
                // the same in either layout.
                val identity: @Composable () -> Unit = {
                    ProfileCard(state, photo, onPhoto, onHome)
                    Spacer(Modifier.height(14.dp))
                    SwitchRoleRow(state.switchSub, onSwitch)
                }
                val rows: @Composable () -> Unit = {
                    MeSettingsRows(state, onRow)
                }

                // maxWidth is the width actually given to the body, truncated to whole dp. For
                // example, 599.7dp is passed as 599, so the layout choice sees this box's size as
                // well as the window's.
                val layout = adaptiveListDetailLayout(
                    window = window,
                    measuredContentWidthDp = maxWidth.value.toInt(),
                )
                if (layout.expanded) {
                    // Identity and settings panes side by side under a shared header.
                    Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
                        header(Modifier.padding(start = 28.dp, top = 8.dp, end = 24.dp))
                        // Each pane gets its own rememberScrollState, so the identity and settings
                        // panes scroll independently. In the single column, one scroll moves
                        // everything.
                        AdaptiveListDetailScaffold(
                            window = window,
                            listPane = {
                                Column(
                                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                                        .padding(start = 24.dp, top = 8.dp, end = 12.dp, bottom = 24.dp),
                                ) {
                                    // These test tags let UI tests find each pane and check which
                                    // layout was chosen.
                                    Column(Modifier.fillMaxWidth().testTag("me-identity-pane")) {
                                        identity()
                                    }
                                }
                            },
                            detailPane = {
                                Column(
                                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                                        .padding(start = 12.dp, top = 8.dp, end = 24.dp, bottom = 24.dp),
                                ) {
                                    // This caps the rows at 640dp and pins them to the top start.
                                    // On a wide detail pane the block keeps that width and leaves
                                    // free space on the right instead of stretching.
                                    Box(
                                        Modifier.widthIn(max = 640.dp).testTag("me-settings-pane"),
                                        contentAlignment = Alignment.TopStart,
                                    ) { rows() }
                                }
                            },
                            modifier = Modifier.weight(1f).testTag("me-two-pane"),
                        )
                    }
                } else {
                    // Single column, centred and capped in width when the window reports a cap
                    // (null = no cap, full width).
                    val cap = adaptiveSingleColumnMaxWidthDp(window)
                    // TopCenter centres the column when it is capped. For example, with a cap of
                    // 600 in a 900dp box, widthIn limits the column to 600dp, fillMaxSize fills up
                    // to that limit, and 150dp is left on each side.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        // The padding comes after verticalScroll, so it is inside the scrolled
                        // content, and the status-bar gap scrolls away together with the header.
                        Column(
                            Modifier
                                .then(
                                    if (cap != null) {
                                        // The tag is only attached when a cap applies, so a test
                                        // can tell a capped column from a full-width one.
                                        Modifier.widthIn(max = cap.dp).testTag("me-centred-column")
                                    } else {
                                        Modifier
                                    },
                                )
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(start = 16.dp, top = statusBarInset(), end = 16.dp),
                        ) {
                            header(Modifier.padding(start = 4.dp, top = 8.dp))
                            Spacer(Modifier.height(8.dp))
                            identity()
                            Spacer(Modifier.height(14.dp))
                            rows()
                            // This trailing space keeps the last settings row from ending flush
                            // against the bottom of the scroll area.
                            Spacer(Modifier.height(24.dp))
                        }
                    }
                }
            }

            if (state.tabs.isNotEmpty()) {
                RoleNavBar(tabs = state.tabs, selected = state.selectedTab, onSelect = onTab)
            }
        }

        // Both sheets read the same signingOut flag. The two confirm flags are checked separately,
        // so if both are true, both sheets are composed.
        if (state.confirmSignOut) {
            SignOutSheet(
                signingOut = state.signingOut,
                onConfirm = onConfirmSignOut,
                onCancel = onCancelSignOut,
            )
        }
        if (state.confirmAiWithdraw) {
            AiWithdrawSheet(
                signingOut = state.signingOut,
                onConfirm = onConfirmAiWithdraw,
                onCancel = onCancelAiWithdraw,
            )
        }
        // The home indicator is emitted last, after the body and any open sheet.
        HomeIndicatorMock()
    }
}

/** The header's bell: opens the notifications, with a dot while there is something unread. */
@Composable
private fun meScreenBell(onBell: () -> Unit, state: MeUiState) {
    // The arguments are positional: the icon, then the notifications string as its label, then the
    // click handler.
    IconButton(
        IconName.bell,
        stringResource(R.string.mf_control_notifications),
        onBell,
        dot = state.bellDot,
    )
}

/** The settings rows in one rounded, bordered block, split by dashed rules. */
@Composable
private fun MeSettingsRows(
    state: MeUiState,
    onRow: (MeRowKind) -> Unit,
) {
    // Card and line colours come from the theme's composition local, so the block follows whatever
    // palette is provided above it.
    val colors = LocalTikramColors.current
    // The same 28dp RoundedCornerShape is used for the clip and the border, so the background and
    // the 1dp outline share their corners. The padding comes last, so it insets the rows inside
    // the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(colors.card)
            .border(1.dp, colors.lineSoft, RoundedCornerShape(28.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row's click reports only its kind, and onRow decides what that kind does.
        state.rows.forEachIndexed { index, row ->
            SettingsRow(
                row = row,
                onClick = { onRow(row.kind) },
            )
            // Rules go only between rows: three rows get two rules, and one row gets none. With no
            // rows at all, the block still draws as an empty card 12dp tall from its vertical
            // padding.
            if (index != state.rows.lastIndex) {
                DashedRule(modifier = Modifier.padding(horizontal = 12.dp))
            }
        }
    }
}
