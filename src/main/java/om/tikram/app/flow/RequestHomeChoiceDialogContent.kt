/*
 * Renders the body of a home-choice dialog from its parameters alone and keeps no state of its
 * own, so every tap is handed back through a callback. The note switches to an unavailable message
 * when hasError is set. Each home becomes a numbered full-width button, and at most one retry
 * button follows before the dismiss button. Test tags on each button let UI tests find options by
 * home id.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.Home

// Dialog content for choosing a home: a scrollable list of home options,
// an optional retry button and a dismiss button.
@Composable
fun RequestHomeChoiceDialogContent(
    homes: List<Home>,
    hasError: Boolean,
    retryReady: Boolean,
    selectedHomeId: String?,
    onChooseHome: (String) -> Unit,
    onRetry: () -> Unit,
    onRetryOpening: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Capping the height at 360dp and letting the column scroll keeps a long home list inside the
    // dialog; the texts and buttons scroll along with the options.
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(stringResource(R.string.hh_choose_home))
        Text(
            stringResource(
                if (hasError) R.string.akd_home_choice_unavailable else R.string.akd_choose_home_note
            )
        )
        // Numbering starts at one, so the second home in the list shows 2 in its label. An empty
        // list shows no options, only the texts and buttons.
        homes.forEachIndexed { i, h ->
            // Prefer the label, then the wilayat, then a generic fallback
            val name = h.label?.takeIf { it.isNotBlank() }
                ?: h.wilayat?.takeIf { it.isNotBlank() }
                ?: stringResource(R.string.hh_home_fallback)
            // Only an option whose id equals selectedHomeId is marked selected for accessibility,
            // and a null selectedHomeId marks none. The tag embeds the id, so two homes with the
            // same id would share a tag.
            TextButton(
                onClick = { onChooseHome(h.id) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { selected = h.id == selectedHomeId }
                    .testTag("request-home-option-${h.id}"),
            ) {
                Text(
                    stringResource(R.string.akd_home_choice_label, i + 1, name)
                )
            }
        }
        // retryReady takes precedence over hasError, so at most one retry button appears, and none
        // when both are false.
        if (retryReady) {
            TextButton(
                onClick = onRetryOpening,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("request-home-retry-opening"),
            ) {
                Text(stringResource(R.string.akd_home_choice_retry_opening))
            }
        } else if (hasError) {
            TextButton(
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("request-home-retry"),
            ) {
                Text(stringResource(R.string.akd_home_choice_retry))
            }
        }
        // The dismiss button is shown in every state.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("request-home-dismiss"),
        ) {
            Text(stringResource(R.string.akd_home_choice_dismiss))
        }
    }
}
