/*
 * Lets the owner set where the business is based, using the shared coverage editor. The current
 * pin appears as coordinates, the map picker places a new one, and picking only changes the draft;
 * the editor's save button stores it.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import java.util.Locale
import om.tikram.app.R
import om.tikram.app.data.model.CoveragePin
import om.tikram.app.design.GhostButton
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.feature.places.MapPickerDialog
import om.tikram.app.feature.places.MapPin

/**
 * Owner-only "Business location": the pin the business works from, placed on the map picker and
 * saved as the coverage's pin.
 */
@Composable
fun BusinessLocationRoute(model: FlowModel, onBack: () -> Unit) {
    // Lives outside the editor, so it is not reset when the owner scope changes.
    var picking by remember { mutableStateOf(false) }
    BusinessCoverageEditor(
        model,
        onBack,
        stringResource(R.string.bs_location),
        stringResource(R.string.bs_location_save),
    ) { draft, onDraft, editable ->
        val pin = draft.pin
        // Locale.ROOT keeps a dot as the decimal mark in any device language, and five places are
        // shown: lat 23.5 and lng 58.4 give "23.50000, 58.40000".
        TikramText(
            pin?.let { String.format(Locale.ROOT, "%.5f, %.5f", it.lat, it.lng) }
                ?: stringResource(R.string.bs_location_none),
            TikramType.bodyLarge,
        )
        GhostButton(
            stringResource(if (pin == null) R.string.map_choose else R.string.map_change),
            { picking = true },
            enabled = editable,
        )
        if (picking) {
            // Opens on the current pin when one is set; a cancel closes the dialog and leaves the
            // draft as it was.
            MapPickerDialog(
                start = pin?.let { MapPin(it.lat, it.lng) },
                locate = false,
                onPicked = {
                    picking = false
                    onDraft(draft.copy(pin = CoveragePin(it.lat, it.lng)))
                },
                onCancel = { picking = false },
            )
        }
    }
}
