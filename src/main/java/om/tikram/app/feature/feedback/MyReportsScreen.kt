/*
 * Shows the user's own feedback reports, loaded from a FeedbackOutbox, as a loading message, a
 * list of cards, or a failure notice with a retry button. MyReportsRoute holds the MyReportsLoad
 * state. It re-runs MyReports.load when the verified owner or the retry counter changes.
 * MyReportsScreen only renders the state it is given. Each row becomes a tappable card with a
 * time, a stage pill, text that expands on tap, and an optional reply box.
 */
package om.tikram.app.feature.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import om.tikram.app.R
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.OutlineButton
import om.tikram.app.design.cardLow
import om.tikram.app.design.infoText
import om.tikram.app.design.ink
import om.tikram.app.design.ink2

/**
 * Test tag on the empty-list message, so UI tests can tell an empty result apart from loading or
 * failure.
 */
const val MyReportsEmptyTag = "my-reports-empty"

@Composable
fun MyReportsRoute(onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the outbox is looked up again only when the context changes, not on
    // every recomposition.
    val outbox = remember(context) { FeedbackOutbox.get(context) }
    // Retry counter used only as an effect key; bumping it restarts the load even when the owner
    // is unchanged.
    var attempt by remember { mutableIntStateOf(0) }
    var load by remember { mutableStateOf<MyReportsLoad>(MyReportsLoad.Loading) }
    // Reload whenever the verified owner changes or a retry is requested.
    LaunchedEffect(outbox.verifiedOwner(), attempt) {
        // Resetting to Loading first makes a retry show the loading text instead of the old
        // failure while load runs. If a key changes mid-load, the effect is cancelled and
        // restarted, so a stale result never lands.
        load = MyReportsLoad.Loading
        load = MyReports.load(outbox)
    }
    MyReportsScreen(load, onBack, onRetry = { attempt += 1 })
}

@Composable
fun MyReportsScreen(load: MyReportsLoad, onBack: () -> Unit, onRetry: () -> Unit) {
    val colors = LocalTikramColors.current
    TikramScreen {
        Column(Modifier.fillMaxSize()) {
            TikramAppBar(title = stringResource(R.string.fb_my_reports), onBack = onBack)
            ScreenContent(
                top = 4.dp,
                horizontal = 16.dp,
                bottom = 24.dp,
                spacing = 12.dp,
            ) {
                // Each load state draws its own content under the same app bar and spacing.
                when (load) {
                    MyReportsLoad.Loading ->
                        TikramText(
                            stringResource(R.string.fb_my_reports_loading),
                            TikramType.bodyLarge,
                            color = colors.ink2,
                        )

                    is MyReportsLoad.Loaded -> {
                        // The empty message appears alone, because the forEach below draws nothing
                        // for an empty list.
                        if (load.rows.isEmpty()) {
                            TikramText(
                                stringResource(R.string.fb_my_reports_empty),
                                TikramType.bodyLarge,
                                Modifier.testTag(MyReportsEmptyTag),
                                color = colors.ink2,
                            )
                        }
                        load.rows.forEach { MyReportCard(it) }
                    }

                    is MyReportsLoad.Failed -> {
                        TikramText(
                            stringResource(R.string.fb_my_reports_failed),
                            TikramType.bodyLarge,
                            color = colors.ink,
                        )
                        OutlineButton(stringResource(R.string.fb_try_again), onRetry)
                        // Rows in held still show under the retry button, so a failed load does
                        // not hide them.
                        load.held.forEach { MyReportCard(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MyReportCard(row: MyReportRow) {
    val colors = LocalTikramColors.current
    val configuration = LocalConfiguration.current
    // Uses the first locale of the current configuration, falling back to the JVM default if that
    // list has none.
    val locale = ConfigurationCompat.getLocales(configuration)[0] ?: Locale.getDefault()
    // Keyed on row.key, so the expanded flag follows the row's identity and survives recreation
    // through saved state.
    var expanded by rememberSaveable(row.key) { mutableStateOf(false) }
    TikramCard(
        Modifier
            .fillMaxWidth()
            .testTag("my-report-${row.key}"),
        onClick = { expanded = !expanded },
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TikramText(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 4.dp),
                text = row.atMs?.let { MyReports.shownAt(it, locale) } ?: "",
                style = TikramType.bodyMedium,
                color = colors.ink2,
            )
            StagePill(row.stage)
        }
        TikramText(
            row.text,
            TikramType.bodyLarge,
            modifier = Modifier.padding(top = 8.dp),
            color = colors.ink,
            maxLines = if (expanded) Int.MAX_VALUE else 4,
            overflow = TextOverflow.Ellipsis,
        )
        // A reply takes priority over the handled note. A Handled row without a reply gets the
        // untitled note. Every other stage without a reply shows no box.
        when {
            row.reply != null -> ReplyBox(stringResource(R.string.fb_report_reply_title), row.reply)

            row.stage == MyReportStage.Handled ->
                ReplyBox(title = null, body = stringResource(R.string.fb_report_handled_note))
        }
    }
}

@Composable
private fun StagePill(stage: MyReportStage) {
    val colors = LocalTikramColors.current
    val label =
        when (stage) {
            MyReportStage.Waiting -> stringResource(R.string.fb_report_status_waiting)
            MyReportStage.Received -> stringResource(R.string.fb_report_status_received)
            MyReportStage.OnIt -> stringResource(R.string.fb_report_status_on_it)
            MyReportStage.Handled -> stringResource(R.string.fb_report_status_handled)
            MyReportStage.Answered -> stringResource(R.string.fb_report_status_answered)
        }
    // Received and OnIt share the info colours, and Handled and Answered share the primary
    // container colours, so only three looks exist.
    val (fill, ink) =
        when (stage) {
            MyReportStage.Waiting -> colors.chip to colors.ink2

            MyReportStage.Received, MyReportStage.OnIt -> colors.infoContainer to colors.infoText

            MyReportStage.Handled, MyReportStage.Answered -> colors.primaryContainer to colors.onPrimaryContainer
        }
    TikramText(
        label,
        TikramType.bodyMedium,
        Modifier
            .background(fill, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("my-report-stage"),
        color = ink,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ReplyBox(title: String?, body: String) {
    val colors = LocalTikramColors.current
    // Padding before the background adds a gap above the box; padding after it insets the text
    // inside the box.
    Column(
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .background(colors.cardLow, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // With a null title, no heading line is drawn and the body sits at the top.
        title?.let {
            TikramText(it, TikramType.titleMedium, color = colors.ink, fontWeight = FontWeight.SemiBold)
        }
        TikramText(body, TikramType.bodyLarge, color = colors.ink)
    }
}
