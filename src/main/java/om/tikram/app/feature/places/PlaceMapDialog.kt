/*
 * Shows a destination on an embedded MapLibre map inside a dialog, together with distance and
 * bearing from the phone's last known pin, share and copy actions, and buttons for navigation
 * apps. PlaceMapDialog hands PlaceMapRoute the context the dialog provides, and PlaceMapRoute
 * reads the pin, the permission and the launchable navigation targets once, then passes them to
 * PlaceMapScreen as state and callbacks. MapLibrePlaceMap builds one MapView, forwards lifecycle
 * events to it and loads its style asynchronously before adding a circle layer built from
 * pointsGeoJson. A disposed flag stops late map callbacks from touching state after the composable
 * leaves.
 */
package om.tikram.app.feature.places

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.util.Locale

import om.tikram.app.R
import om.tikram.app.flow.ExternalLaunch
import om.tikram.app.flow.NavApps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

@Composable
fun PlaceMapDialog(lat: Double, lng: Double, onClose: () -> Unit) {
    // The map is built on the dialog's own window context.
    AppLocaleDialog(onClose) { wnd -> PlaceMapRoute(lat, lng, onClose, wnd) }
}

/**
 * wnd is used only to build the MapView; permission checks, launches and the clipboard all use ctx
 * from LocalContext.
 */
@Composable
private fun PlaceMapRoute(
    lat: Double,
    lng: Double,
    onClose: () -> Unit,
    wnd: Context,
) {
    val ctx = LocalContext.current
    val preview = LocalInspectionMode.current
    // No location work in preview.
    val me = remember { if (preview) null else lastKnownPin(ctx.applicationContext) }
    // Remembered without keys, so a permission granted while the dialog is open does not change
    // locationOff for this composition.
    val granted = remember { !preview && hasLocationPermission(ctx) }
    var copied by remember { mutableStateOf(false) }
    var navFailed by remember { mutableStateOf(false) }
    val shareText = stringResource(R.string.nav_share_text, NavApps.shareUri(lat, lng))
    // Resolved once, not reactive.
    val targets = remember {
        if (preview) emptyList()
        else NavApps.buttons(ExternalLaunch.navPackages(ctx), lat, lng) { ExternalLaunch.launchable(ctx, it) }
    }
    // apps keeps the order of targets, so the index that PlaceMapScreen passes back to onNavigate
    // selects the same entry through getOrNull.
    val ui = placeMapUi(
        lat, lng, me,
        locationOff = !granted && !preview,
    ).copy(copied = copied, navFailed = navFailed, apps = targets.map { it.app.brand })
    PlaceMapScreen(
        state = ui,
        onBack = onClose,
        onShare = remember(shareText, ctx) {
            {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, shareText)
                ExternalLaunch.start(ctx, Intent.createChooser(send, null))
                // The explicit Unit makes the lambda return Unit whatever start returns.
                Unit
            }
        },
        onCopy = remember(ctx, shareText) {
            {
                copyText(ctx, shareText)
                // Nothing in this function sets copied back to false, so the flag stays set for
                // the life of the dialog.
                copied = true
            }
        },
        map = { modifier ->
            // No map in preview.
            if (!preview) MapLibrePlaceMap(lat, lng, me, modifier, wnd)
        },
        onNavigate = remember(targets, ctx) {
            { brand ->
                targets.getOrNull(brand)?.let { t ->
                    navFailed = !ExternalLaunch.navigate(ctx, t.target)
                }
            }
        },
    )
}

/**
 * Distance and bearing are computed only for a valid pin, and in that case locationOff is always
 * false. Without a pin, both are null and the caller's locationOff is passed through.
 */
fun placeMapUi(
    lat: Double,
    lng: Double,
    me: PhonePin?,
    locationOff: Boolean,
): PlaceMapUi {
    // An invalid pin is treated the same as a missing one.
    if (me == null || !validPin(me.lat, me.lng)) return PlaceMapUi(null, null, locationOff)
    // Worked example: at 12 m the result gets a distance label but a null bearing; at 300 m it
    // gets both.
    val meters = NavApps.distanceM(me.lat, me.lng, lat, lng)
    // No bearing under 20 m.
    return PlaceMapUi(
        distance = NavApps.distanceLabel(meters),
        bearing = if (meters < 20.0) null else NavApps.bearingDeg(me.lat, me.lng, lat, lng),
        locationOff = false,
    )
}

/**
 * The copy does nothing if the service is not a ClipboardManager; the clip label is a fixed
 * string.
 */
private fun copyText(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
        ?.setPrimaryClip(ClipData.newPlainText("Tikram", text))
}

/**
 * An embedded MapLibre [MapView] inside an [AndroidView], driven by the
 * lifecycle of the owning window.
 */
@Composable
fun MapLibrePlaceMap(
    lat: Double,
    lng: Double,
    me: PhonePin?,
    modifier: Modifier,
    context: Context,
    interactive: Boolean = true,
    onMapTap: (() -> Unit)? = null,
) {
    val owner = LocalLifecycleOwner.current
    val lifecycle = owner.lifecycle
    // Only the first configured locale is used, and a change to it reruns the label effect below.
    val localeTag = LocalConfiguration.current.locales[0].toLanguageTag()
    var style by remember { mutableStateOf<Style?>(null) }
    // Labels are applied only when shouldApply accepts the current style and tag pair.
    val labels = remember { MapLabelState() }
    // The click listener registers once; this keeps it pointing at the latest handler.
    val currentOnMapTap by rememberUpdatedState(onMapTap)
    // The effect does nothing until the style callback has published a loaded style.
    LaunchedEffect(style, localeTag) {
        val s = style ?: return@LaunchedEffect
        if (labels.shouldApply(s, localeTag)) MapLabels.apply(s, localeTag)
    }
    // Remembered without keys: later changes to lat, lng, me or interactive do not rebuild the
    // view or move its camera. MapTiles.init runs before the view is constructed, and onCreate
    // gets no saved state.
    val mapView = remember {
        MapTiles.init(context)
        MapView(context, MapLibreMapOptions.createFromAttributes(context).run {
            // Renders through a TextureView instead of a SurfaceView.
            textureMode(true)
            tiltGesturesEnabled(false)
            rotateGesturesEnabled(false)
            compassEnabled(false)
            // Gestures follow [interactive].
            scrollGesturesEnabled(interactive)
            horizontalScrollGesturesEnabled(interactive)
            zoomGesturesEnabled(interactive)
            doubleTapGesturesEnabled(interactive)
            quickZoomGesturesEnabled(interactive)
            camera(
                CameraPosition.Builder()
                    .target(LatLng(lat, lng))
                    // Closer when there is no phone pin to show.
                    .zoom(if (me == null) 17.0 else 14.0)
                    .build(),
            )
        }).apply { onCreate(null) }
    }
    // The lifecycle comes from LocalLifecycleOwner, so the view follows whichever owner is current
    // where this composes.
    DisposableEffect(mapView, lifecycle) {
        // Every async callback below captures this flag and bails out once onDispose has set it.
        var disposed = false
        mapView.getMapAsync { map ->
            if (disposed) return@getMapAsync
            // The style comes either from the bundled JSON or from a URL, depending on
            // MapTiles.style.
            val styleBuilder = when (val spec = MapTiles.style) {
                MapStyle.Osm -> Style.Builder().fromJson(MapStyle.Osm.json)
                is MapStyle.Url -> Style.Builder().fromUri(spec.url)
            }
            map.setStyle(styleBuilder) { loaded ->
                // The style can finish loading after onDispose.
                if (disposed) return@setStyle
                // Publishing the style lets the label effect run.
                style = loaded
                // Destination and phone position as a GeoJSON circle layer.
                loaded.addSource(
                    GeoJsonSource("tikram-points", pointsGeoJson(lat, lng, me)),
                )
                // Each circle's fill is read from its feature's color property, so one layer draws
                // both pins in different colours.
                loaded.addLayer(
                    CircleLayer("tikram-points", "tikram-points").withProperties(
                        PropertyFactory.circleRadius(9f),
                        PropertyFactory.circleColor(Expression.get("color")),
                        PropertyFactory.circleStrokeWidth(3f),
                        PropertyFactory.circleStrokeColor("#FFFFFF"),
                    ),
                )
            }
            // Taps are only consumed when a handler was given.
            if (onMapTap != null) map.addOnMapClickListener {
                // The handler is read at tap time, but whether a listener exists at all depends on
                // onMapTap when the map became ready. Returning true marks the click as consumed.
                if (!disposed) currentOnMapTap?.invoke()
                true
            }
        }
        // Only start, resume, pause and stop are forwarded; creation happens in remember and
        // destruction in onDispose.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        // Catch up: the dialog may already be started when this composes.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        lifecycle.addObserver(observer)
        onDispose {
            disposed = true
            lifecycle.removeObserver(observer)
            // Teardown mirrors the catch-up calls in reverse: pause if resumed, stop if started,
            // then destroy.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            mapView.onDestroy()
        }
    }
    // The factory returns the remembered view, so recomposition never creates a second MapView.
    AndroidView(factory = { mapView }, modifier = modifier)
}

/**
 * GeoJSON puts longitude first, so lo is formatted before la. Locale.US keeps a decimal point; for
 * example, la 23.5 and lo 58.4 give [58.400000,23.500000]. The colour is inserted without
 * escaping.
 */
private fun pointFeature(la: Double, lo: Double, color: String): String =
    """{"type":"Feature","properties":{"color":"$color"},"geometry":{"type":"Point","coordinates":[%.6f,%.6f]}}"""
        .format(Locale.US, lo, la)

/**
 * The map's points as GeoJSON: the destination, plus the phone's pin when known.
 */
internal fun pointsGeoJson(lat: Double, lng: Double, me: PhonePin?): String {
    // Destination first, then the phone's pin.
    val features = listOfNotNull(
        pointFeature(lat, lng, "#C2410C"),
        me?.let { pointFeature(it.lat, it.lng, "#0F766E") },
    )
    // Without a pin, the collection holds just the destination feature.
    return """{"type":"FeatureCollection","features":[""" +
        features.joinToString(",") + "]}"
}
