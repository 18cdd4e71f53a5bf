/*
 * Shows a map pin picker in a dialog and reports either the chosen pin or a cancel.
 * MapPickerDialog wraps the content in AppLocaleDialog, can override the layout direction, and
 * hands everything to MapPickerRoute. MapPickerRoute builds saveable picker state, may try to
 * locate the phone once, and renders MapPickerScreen with the map. PublicPinMapPickerDialog works
 * out a zoom that fits a circle of maxM around an exact pin, then opens the same dialog limited to
 * that circle.
 */
package om.tikram.app.feature.places

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import om.tikram.app.R

@Composable
fun MapPickerDialog(
    start: MapPin?,
    locate: Boolean,
    onPicked: (MapPin) -> Unit,
    onCancel: () -> Unit,
    title: String = stringResource(R.string.map_title),
    note: String? = null,
    allowedCircleCenter: MapPin? = null,
    allowedRadiusM: Int? = null,
    initialZoom: Double? = null,
    layoutDirectionOverride: LayoutDirection? = null,
) {
    // The context given by AppLocaleDialog is passed down as the map's window context. A null
    // override keeps whatever direction is already in effect.
    AppLocaleDialog(onDismissRequest = onCancel) { dialogContext ->
        CompositionLocalProvider(
            LocalLayoutDirection provides (layoutDirectionOverride ?: LocalLayoutDirection.current),
        ) {
            MapPickerRoute(
                start = start,
                locate = locate,
                onPicked = onPicked,
                onCancel = onCancel,
                title = title,
                note = note,
                dialogContext = dialogContext,
                allowedCircleCenter = allowedCircleCenter,
                allowedRadiusM = allowedRadiusM,
                initialZoom = initialZoom,
            )
        }
    }
}

@Composable
fun PublicPinMapPickerDialog(
    start: MapPin,
    exactPin: MapPin,
    maxM: Int,
    onPicked: (MapPin) -> Unit,
    onCancel: () -> Unit,
) {
    // The caller's direction is read here, outside the dialog, and passed as the override so the
    // dialog content uses it.
    val layoutDirection = LocalLayoutDirection.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The viewport is the full screen width by a fixed 160dp height. For example, 360dp at density
    // 2 gives 720 by 320 px. coerceAtLeast(1) keeps a zero size from reaching the zoom math.
    val widthPx = with(density) { configuration.screenWidthDp.dp.roundToPx() }
    val heightPx = with(density) { 160.dp.roundToPx() }
    val zoom = publicPinCircleZoom(
        maxM = maxM,
        viewportWidthPx = widthPx.coerceAtLeast(1),
        viewportHeightPx = heightPx.coerceAtLeast(1),
        latitude = exactPin.lat,
    )
    // A non-null allowedCircleCenter makes the route skip any automatic locate and hide the
    // use-location action.
    MapPickerDialog(
        start = start,
        locate = false,
        onPicked = onPicked,
        onCancel = onCancel,
        title = stringResource(R.string.pl_public_pin_picker_title),
        note = stringResource(R.string.pl_public_pin_picker_note),
        allowedCircleCenter = exactPin,
        allowedRadiusM = maxM,
        initialZoom = zoom,
        layoutDirectionOverride = layoutDirection,
    )
}

@Composable
private fun MapPickerRoute(
    start: MapPin?,
    locate: Boolean,
    onPicked: (MapPin) -> Unit,
    onCancel: () -> Unit,
    title: String,
    note: String?,
    dialogContext: Context,
    allowedCircleCenter: MapPin?,
    allowedRadiusM: Int?,
    initialZoom: Double?,
) {
    val context = LocalContext.current
    val preview = LocalInspectionMode.current
    // The saver keeps the picker state across recreation. The phone's last known pin is read only
    // when there is no start pin and the code is not running in preview.
    val state = rememberSaveable(saver = MapPickerState.saver) {
        MapPickerState(
            saved = start,
            phone = if (start == null && !preview) lastKnownPin(context.applicationContext) else null,
            initialZoom = initialZoom,
        )
    }
    val locator = rememberPinLocator { fix -> state.located(fix) }
    // The flag is saved so the one-time locate does not run again when LaunchedEffect(Unit)
    // restarts after recreation.
    var opened by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (opened) return@LaunchedEffect
        opened = true
        if (preview || allowedCircleCenter != null) return@LaunchedEffect
        // An explicit locate request goes through the visible locator. Otherwise, only a
        // MapStart.Muscat start with permission already held tries a quiet one-shot fix, and a
        // non-null result goes to firstFix.
        if (locate) {
            locator.locate()
        } else if (state.start == MapStart.Muscat && hasLocationPermission(context)) {
            locatePin(AndroidPhonePinSource(context.applicationContext))?.let(state::firstFix)
        }
    }
    // onPicked is called only when confirm returns a pin. The tile credit is shown only for the
    // Osm style.
    MapPickerScreen(
        title = title,
        note = note,
        lookup = locator.state,
        moveFirst = state.moveFirst,
        credit = "© OpenStreetMap contributors".takeIf { MapTiles.style == MapStyle.Osm },
        dataCredit = "© OpenStreetMap contributors, ODbL",
        onBack = onCancel,
        onUseLocation = locator.locate,
        onConfirm = { state.confirm()?.let(onPicked) },
        allowUseLocation = allowedCircleCenter == null,
        map = { mapModifier ->
            if (!preview) {
                // In preview mode the map slot stays empty.
                MapLibrePickerMap(
                    state = state,
                    modifier = mapModifier,
                    windowContext = dialogContext,
                    allowedCircleCenter = allowedCircleCenter,
                    allowedRadiusM = allowedRadiusM,
                )
            }
        },
    )
}
