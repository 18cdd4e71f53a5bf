package om.tikram.app.feature.match

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Field
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType

/**
 * A sheet to tell the pros more about the request while they are asked: the words typed are handed
 * to [onSave]; [sending] holds the button while an earlier save goes out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDetailSheet(
    sending: Boolean = false,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit = {},
) {
    var words by rememberSaveable { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TikramText(stringResource(R.string.flow_offers_open_mic), TikramType.titleMedium)
            Field(stringResource(R.string.mti_detail_hint), words, { words = it }, multiline = true)
            PrimaryButton(stringResource(R.string.mti_send_detail), { onSave(words) }, enabled = !sending, loading = sending)
        }
    }
}
