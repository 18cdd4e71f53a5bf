/*
 * Shows the status of a describe recovery answer and the dialog for choosing a home for a request,
 * both read straight from model state. The status view shows a label plus either an error title
 * with an optional retry link or a loading title. The dialog composes only while the model marks
 * it visible and routes choosing, confirming, dismissing and retrying to FlowModel methods.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.BodyText
import om.tikram.app.design.LinkText

/**
 * A null control draws nothing. A failed control adds the error title and, only if it has a retry
 * action, a retry link.
 */
@Composable
internal fun DescribeRecoveryAnswerStatus(control: DescribeRecoveryAnswerControl?) {
    if (control == null) return
    BodyText(control.label)
    if (control.failed) {
        BodyText(stringResource(R.string.mf_state_error_title))
        control.retry?.let { retry ->
            LinkText(stringResource(R.string.mf_retry), retry)
        }
    } else {
        BodyText(stringResource(R.string.mf_state_loading_title))
    }
}

@Composable
internal fun RequestHomeChoiceDialog(model: FlowModel) {
    // Nothing is composed while the model marks the dialog hidden.
    if (!model.requestHomeChoiceVisible) return
    val homes = model.requestHomeChoiceHomes
    val hasError = model.requestHomeChoiceHasError
    val retryReady = model.requestHomeChoiceRetryReady
    // The dialog's own button slots are empty. onRetryOpening is bound to
    // confirmRequestHomeChoice, and an outside tap calls the same dismiss method as the content.
    AlertDialog(
        onDismissRequest = model::dismissRequestHomeChoice,
        confirmButton = {},
        dismissButton = {},
        text = {
            RequestHomeChoiceDialogContent(
                homes = homes,
                hasError = hasError,
                retryReady = retryReady,
                selectedHomeId = model.requestHomeChoiceSelectedHomeId,
                onChooseHome = model::selectRequestHomeChoice,
                onRetryOpening = model::confirmRequestHomeChoice,
                onDismiss = model::dismissRequestHomeChoice,
                onRetry = model::retryRequestHomeChoice,
            )
        },
    )
}
