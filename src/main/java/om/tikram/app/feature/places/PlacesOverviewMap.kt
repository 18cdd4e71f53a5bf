/*
 * Turns saved homes into map pins, picks a camera framing for them, serialises them as GeoJSON and
 * shows them on a MapLibre map embedded in Compose. overviewPins feeds the composable, whose pins
 * go both to overviewGeoJson for the circle layer and to overviewCamera for the camera move. The
 * MapView is built once, and a DisposableEffect loads its style, wires taps and forwards lifecycle
 * events. It then publishes the map and style into Compose state. Two LaunchedEffects wait on that
 * state: one applies label language, and the other refreshes pins and camera, so nothing touches
 * the layer before the style callback has run.
 */
package om.tikram.app.feature.places

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import om.tikram.app.data.model.Home
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import java.util.Locale

/** Maximum height of the overview strip, as a fraction of the available height. */
const val OVERVIEW_MAX_HEIGHT_FRACTION = 0.35f

/** Zoom used when a single location must be framed inside the capped strip. */
const val OVERVIEW_ONE_ZOOM = 14.0

/**
 * Two pins closer than this are treated as the *same* spot (duplicate
 * coordinates): fitting their bounds would be a degenerate zero-size box,
 * so they are centred.
 */
private const val SAME_SPOT_DEG = 0.0001

/**
 * Pixel padding kept between the fitted bounds and the map edge when several distinct pins are
 * framed.
 */
private const val OVERVIEW_FIT_PADDING_PX = 96

/**
 * Keeps input order and drops any home missing either coordinate or rejected by validPin.
 */
fun overviewPins(homes: List<Home>): List<OverviewPin> = homes.mapNotNull { home ->
    val lat = home.lat
    val lng = home.lng
    if (lat != null && lng != null && validPin(lat, lng)) {
        OverviewPin(home.id, lat, lng)
    } else {
        null
    }
}

/**
 * Camera rule for the overview:
 *  - the selected pin always frames at street level;
 *  - one pin centres at [OVERVIEW_ONE_ZOOM], duplicate-coordinate pins at street level;
 *  - several distinct pins fit their bounds into the capped strip.
 */
fun overviewCamera(pins: List<OverviewPin>, selectedId: String?): OverviewCamera? {
    // Null tells the refresh effect to leave the camera where it is.
    if (pins.isEmpty()) return null
    // A selectedId that matches no pin behaves like no selection.
    val selected = pins.firstOrNull { it.id == selectedId }
    // The selected pin wins even among many; otherwise a lone pin is used. For example, pins a and
    // b with selection "b" centre on b at STREET_ZOOM, and a single unselected pin centres at
    // OVERVIEW_ONE_ZOOM.
    val single = selected ?: pins.singleOrNull()
    if (single != null) {
        return OverviewCamera.Centre(single.lat, single.lng, if (selected != null) STREET_ZOOM else OVERVIEW_ONE_ZOOM)
    }
    // Bounding box over every pin, used both for the duplicate check and for the fit.
    val south = pins.minOf { it.lat }
    val north = pins.maxOf { it.lat }
    val west = pins.minOf { it.lng }
    val east = pins.maxOf { it.lng }
    // Both spans must be under SAME_SPOT_DEG. For example, spans of 0.00005 in latitude and
    // longitude centre on the midpoint, while 0.00005 by 0.01 fits bounds.
    return if (north - south < SAME_SPOT_DEG && east - west < SAME_SPOT_DEG) {
        OverviewCamera.Centre((north + south) / 2, (east + west) / 2, STREET_ZOOM)
    } else {
        OverviewCamera.Fit(south, west, north, east)
    }
}

/** GeoJSON FeatureCollection for the pin layer: `[lng, lat]`, per GeoJSON. */
fun overviewGeoJson(pins: List<OverviewPin>, selectedId: String?): String {
    // Locale.US keeps a decimal point in the %.6f coordinates whatever the device locale is.
    // Backslashes are escaped before quotes so that the backslashes added for quotes are not
    // doubled.
    val features = pins.joinToString(",") { pin ->
        String.format(
            Locale.US,
            "{\"type\":\"Feature\",\"properties\":{\"id\":\"%s\",\"selected\":%s},\"geometry\":{\"type\":\"Point\",\"coordinates\":[%.6f,%.6f]}}",
            pin.id.replace("\\", "\\\\").replace("\"", "\\\""),
            pin.id == selectedId,
            pin.lng,
            pin.lat,
        )
    }
    return "{\"type\":\"FeatureCollection\",\"features\":[$features]}"
}

/**
 * The refresh effect finds the source by this id, and the tap query and layer use LAYER_ID.
 */
private const val SOURCE_ID = "tikram-places"
private const val LAYER_ID = "tikram-places"

/**
 * Render-only MapLibre overview of the saved places, sharing the
 * process-scoped [MapTiles]. Tapping a pin reports its home id to [onPinTap].
 */
@Composable
fun MapLibrePlacesOverview(
    pins: List<OverviewPin>,
    selectedId: String?,
    onPinTap: (homeId: String) -> Unit,
    modifier: Modifier,
    context: Context,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A change of the first configured locale re-runs the label effect below.
    val locale = LocalConfiguration.current.locales[0].toLanguageTag()
    val appliedLabelLocale = remember { MapLabelState() }
    // Both holders are filled from MapLibre callbacks; the effects keyed on them start only once
    // they are non-null.
    val mapState = remember { mutableStateOf<MapLibreMap?>(null) }
    val styleState = remember { mutableStateOf<Style?>(null) }
    // The latest tap callback is read on each tap without reloading the map.
    val onPinTapState = rememberUpdatedState(onPinTap)

    // Re-apply map labels in the app's language once the style has loaded or the locale changes.
    LaunchedEffect(styleState.value, locale) {
        // Labels can only be changed on a loaded style, so nothing happens before the setStyle
        // callback.
        val loadedStyle = styleState.value ?: return@LaunchedEffect
        if (appliedLabelLocale.shouldApply(loadedStyle, locale)) {
            MapLabels.apply(loadedStyle, locale)
        }
    }

    // Built once per entry into composition. The initial pins only seed the starting target, with
    // (0, 0) when there are none; later pin changes go through the refresh effect.
    val mapView = remember {
        MapTiles.init(context)
        val seed = pins.firstOrNull()
        val camera = CameraPosition.Builder()
            .target(seed?.let { LatLng(it.lat, it.lng) } ?: LatLng(0.0, 0.0))
            .zoom(14.0)
            .build()
        val options = MapLibreMapOptions.createFromAttributes(context)
            .camera(camera)
            .textureMode(true)
            .rotateGesturesEnabled(false)
            .tiltGesturesEnabled(false)
            .compassEnabled(false)
        // onCreate gets no saved state.
        MapView(context, options).apply { onCreate(null) }
    }

    DisposableEffect(mapView, lifecycle) {
        mapView.getMapAsync { map ->
            val builder = when (val s = MapTiles.style) {
                MapStyle.Osm -> Style.Builder().fromJson(MapStyle.Osm.json)
                is MapStyle.Url -> Style.Builder().fromUri(s.url)
            }
            // The style loads asynchronously. The source starts from the pins captured here, and
            // the refresh effect rewrites it with current values once styleState is set.
            map.setStyle(builder) { style ->
                style.addSource(GeoJsonSource(SOURCE_ID, overviewGeoJson(pins, selectedId)))
                val selectedProperty = Expression.get("selected")
                style.addLayer(
                    CircleLayer(LAYER_ID, SOURCE_ID).withProperties(
                        // The selected pin is drawn larger and in the accent colour.
                        PropertyFactory.circleRadius(
                            Expression.switchCase(
                                selectedProperty,
                                Expression.literal(12f),
                                Expression.literal(8f),
                            ),
                        ),
                        PropertyFactory.circleColor(
                            Expression.switchCase(
                                selectedProperty,
                                Expression.literal("#C2410C"),
                                Expression.literal("#0F766E"),
                            ),
                        ),
                        PropertyFactory.circleStrokeWidth(3f),
                        PropertyFactory.circleStrokeColor("#FFFFFF"),
                    ),
                )
                // Publishing the style is the last step, so the source and layer already exist
                // when the effects react to it.
                styleState.value = style
            }
            // The tapped coordinate is projected back to a screen point so that only features
            // rendered in the pin layer count as hits.
            map.addOnMapClickListener { latLng ->
                val screen = map.projection.toScreenLocation(latLng)
                val hitId = map.queryRenderedFeatures(screen, LAYER_ID)
                    .firstOrNull()
                    ?.getStringProperty("id")
                // Reads the latest callback, so a new onPinTap takes effect without rebuilding the
                // map.
                hitId?.let(onPinTapState.value)
                hitId != null // consume only pin hits; misses pan normally
            }
            // The map may be published before its style finishes loading; the refresh effect also
            // waits for styleState.
            mapState.value = map
        }

        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        // Brings the view up to the host's current state before the observer is registered.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            mapView.onStart()
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            mapView.onResume()
        }
        lifecycle.addObserver(lifecycleObserver)

        // Tears down in reverse order, pausing and stopping only for states the host has reached,
        // then destroys the view.
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                mapView.onPause()
            }
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                mapView.onStop()
            }
            mapView.onDestroy()
            // Clearing the map stops the refresh effect from using a destroyed view.
            mapState.value = null
        }
    }

    // Pin and selection changes refresh the source and move the camera without recreating the map.
    LaunchedEffect(mapState.value, styleState.value, pins, selectedId) {
        val map = mapState.value ?: return@LaunchedEffect
        val style = styleState.value ?: return@LaunchedEffect
        (style.getSource(SOURCE_ID) as? GeoJsonSource)?.setGeoJson(overviewGeoJson(pins, selectedId))
        // With no pins the source has just been set to an empty collection and the camera stays
        // put.
        val frame = overviewCamera(pins, selectedId) ?: return@LaunchedEffect
        val update = when (frame) {
            is OverviewCamera.Centre -> CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(frame.lat, frame.lng))
                    .zoom(frame.zoom)
                    .build(),
            )
            is OverviewCamera.Fit -> CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder()
                    .include(LatLng(frame.south, frame.west))
                    .include(LatLng(frame.north, frame.east))
                    .build(),
                OVERVIEW_FIT_PADDING_PX,
            )
        }
        // Each pin or selection change animates over 400 ms instead of jumping.
        map.animateCamera(update, 400)
    }

    // The factory hands back the remembered view, so recomposition never creates a second MapView.
    AndroidView(factory = { mapView }, modifier = modifier)
}
