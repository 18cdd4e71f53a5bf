package om.tikram.app.feature.places

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Interactive picker map. Taps and settled camera moves are reported to [state]; a new camera id
 * on [state] animates the map there. Map labels follow the app language.
 *
 * @param windowContext context the `MapView` is built from; falls back to [LocalContext] when null.
 * @param allowedCircleCenter when non-null, draws the public/anonymous pin bound around this point.
 * @param allowedRadiusM when non-null, radius of the bound circle (metres). Null hides the circle.
 */
@Composable
public fun MapLibrePickerMap(
  state: MapPickerState,
  modifier: Modifier = Modifier,
  windowContext: Context? = null,
  allowedCircleCenter: MapPin? = null,
  allowedRadiusM: Int? = null,
) {
  val appContext = windowContext ?: LocalContext.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  var map by remember { mutableStateOf<MapLibreMap?>(null) }

  val languageTag = LocalConfiguration.current.locales[0].toLanguageTag()
  // A style load is asynchronous and a language change can happen before it completes.
  // Reapply on the style reference as well as language so the labels match the UI language.
  var loadedStyle by remember { mutableStateOf<Style?>(null) }
  // Remembered so shouldApply can skip a style and language pair that was already applied.
  val labels = remember { MapLabelState() }
  LaunchedEffect(loadedStyle, languageTag) {
    val style = loadedStyle ?: return@LaunchedEffect
    if (labels.shouldApply(style, languageTag)) {
      MapLabels.apply(style, languageTag)
    }
  }

  val boundCircleGeoJson = publicPinAllowedCircleGeoJson(allowedCircleCenter, allowedRadiusM)
  // Keyed on the GeoJSON value, so a new centre or radius re-runs this, and so does a new style.
  LaunchedEffect(loadedStyle, boundCircleGeoJson) {
    val radius = allowedRadiusM ?: return@LaunchedEffect
    // A null centre or a radius of zero or less leaves the style's sources and layers untouched.
    if (allowedCircleCenter == null || radius <= 0) return@LaunchedEffect

    val style = loadedStyle ?: return@LaunchedEffect
    val circleSource = style.getSource(PUBLIC_PIN_CIRCLE_SOURCE) as? GeoJsonSource
    val anchorSource = style.getSource(PUBLIC_PIN_ANCHOR_SOURCE) as? GeoJsonSource
    when {
      // A missing circle source means this style has none of the pin sources or layers yet, as
      // after a style swap; they are all added together here.
      circleSource == null -> {
        style.addSource(GeoJsonSource(PUBLIC_PIN_CIRCLE_SOURCE, boundCircleGeoJson))
        style.addSource(
          GeoJsonSource(
            PUBLIC_PIN_ANCHOR_SOURCE,
            publicPinExactAnchorGeoJson(allowedCircleCenter),
          ),
        )
        // Fill and outline go below the first symbol layer so map labels stay readable over the
        // circle. The outline is added second below the same layer, so it sits above the fill.
        // With no symbol layers, both go on top.
        val anchorBefore = style.layers.firstOrNull { it is SymbolLayer }
        val fill = FillLayer(PUBLIC_PIN_CIRCLE_FILL, PUBLIC_PIN_CIRCLE_SOURCE).withProperties(
          PropertyFactory.fillColor("#2563EB"),
          PropertyFactory.fillOpacity(0.16f),
        )
        val outline = LineLayer(PUBLIC_PIN_CIRCLE_LINE, PUBLIC_PIN_CIRCLE_SOURCE).withProperties(
          PropertyFactory.lineColor("#1D4ED8"),
          PropertyFactory.lineWidth(2.0f),
        )
        if (anchorBefore != null) {
          style.addLayerBelow(fill, anchorBefore.id)
          style.addLayerBelow(outline, anchorBefore.id)
        } else {
          style.addLayer(fill)
          style.addLayer(outline)
        }
        // Draw the exact public/anonymous location mark above OSM symbols so it is never
        // visually lost under a coincident map POI.
        style.addLayer(
          CircleLayer(PUBLIC_PIN_ANCHOR_LAYER, PUBLIC_PIN_ANCHOR_SOURCE).withProperties(
            PropertyFactory.circleRadius(8f),
            PropertyFactory.circleColor("#C2410C"),
            PropertyFactory.circleStrokeWidth(2f),
            PropertyFactory.circleStrokeColor("#FFFFFF"),
          ),
        )
      }
      else -> {
        // Sources already on this style only get new data; layers are not re-added, which would
        // fail on duplicate ids.
        circleSource.setGeoJson(boundCircleGeoJson)
        anchorSource?.setGeoJson(publicPinExactAnchorGeoJson(allowedCircleCenter))
      }
    }
  }

  // Created once for this composition, starting at the state's current camera.
  val mapView = remember {
    MapTiles.init(appContext)
    val camera = state.camera
    val options = MapLibreMapOptions.createFromAttributes(appContext)
      .camera(
        CameraPosition.Builder()
          .target(LatLng(camera.lat, camera.lng))
          .zoom(camera.zoom)
          .build(),
      )
      .textureMode(true)
      .rotateGesturesEnabled(false)
      .tiltGesturesEnabled(false)
      .compassEnabled(false)
    // No saved instance state is restored; the camera comes only from state.
    MapView(appContext, options).apply { onCreate(null) }
  }

  // Tie the view to this screen's lifecycle: listeners on map, observer on lifecycle,
  // and the view's own teardown all unwind when the map leaves composition.
  DisposableEffect(mapView, lifecycle) {
    // Scoped to this effect and reset after every idle, so one gesture marks only the next settled
    // camera.
    var gestured = false
    mapView.getMapAsync { instance ->
      // Style fetch is async — loadedStyle fills in later so the label effect re-runs on style swaps.
      when (val spec = MapTiles.style) {
        MapStyle.Osm -> instance.setStyle(Style.Builder().fromJson(MapStyle.Osm.json)) { loadedStyle = it }
        is MapStyle.Url -> instance.setStyle(Style.Builder().fromUri(spec.url)) { loadedStyle = it }
      }
      // Bracket the zoom range; panning the map stays free.
      instance.setMinZoomPreference(3.0)
      instance.setMaxZoomPreference(19.0)
      // Only a user gesture marks the next settled camera as dragged; programmatic moves don't.
      instance.addOnCameraMoveStartedListener { reason ->
        if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) gestured = true
      }
      instance.addOnCameraIdleListener {
        // With no target, the idle is skipped and the gesture flag is carried to the next idle.
        val target = instance.cameraPosition.target ?: return@addOnCameraIdleListener
        state.settled(target.latitude, target.longitude, instance.cameraPosition.zoom, gestured)
        gestured = false
      }
      // A tap is handed to the picker state and consumed.
      instance.addOnMapClickListener { latLng ->
        state.tapped(latLng.latitude, latLng.longitude)
        // Returning true consumes the tap.
        true
      }
      // Published only after the listeners are attached, so the camera effect never animates a map
      // that cannot report back.
      map = instance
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
    // Catch the map up to lifecycle that already fired before we attached the observer.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()

    lifecycle.addObserver(lifecycleObserver)
    onDispose {
      lifecycle.removeObserver(lifecycleObserver)
      // Teardown runs in reverse of start-up: pause, then stop, each only if the lifecycle reached
      // that state, then destroy.
      if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
      if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
      mapView.onDestroy()
      // Clearing map cancels the camera effect, so it never touches a destroyed instance.
      map = null
    }
  }

  // Camera moves arrive with an id; id 0 is the initial camera, not a move to animate.
  val camera = state.camera
  // Also keyed on map, so a camera id set before the map is ready is animated once it arrives.
  LaunchedEffect(map, camera.id) {
    val instance = map ?: return@LaunchedEffect
    if (camera.id == 0) return@LaunchedEffect
    instance.animateCamera(
      CameraUpdateFactory.newCameraPosition(
        CameraPosition.Builder().target(LatLng(camera.lat, camera.lng)).zoom(camera.zoom).build(),
      ),
      400, // a smooth glide
    )
  }

  AndroidView({ mapView }, modifier = modifier)
}

private const val PUBLIC_PIN_ANCHOR_LAYER = "tikram-public-pin-exact-anchor-layer"
private const val PUBLIC_PIN_ANCHOR_SOURCE = "tikram-public-pin-exact-anchor"
private const val PUBLIC_PIN_CIRCLE_FILL = "tikram-public-pin-bound-fill"
private const val PUBLIC_PIN_CIRCLE_LINE = "tikram-public-pin-bound-line"
private const val PUBLIC_PIN_CIRCLE_SOURCE = "tikram-public-pin-bound"
