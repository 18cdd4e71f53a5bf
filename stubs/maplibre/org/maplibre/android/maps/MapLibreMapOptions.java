/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.maps;

import android.content.Context;
import org.maplibre.android.camera.CameraPosition;

public class MapLibreMapOptions {
    CameraPosition camera;

    public static MapLibreMapOptions createFromAttributes(Context context) { return new MapLibreMapOptions(); }

    public MapLibreMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }

    public MapLibreMapOptions textureMode(boolean on) { return this; }

    public MapLibreMapOptions rotateGesturesEnabled(boolean on) { return this; }

    public MapLibreMapOptions tiltGesturesEnabled(boolean on) { return this; }

    public MapLibreMapOptions compassEnabled(boolean on) { return this; }

    public MapLibreMapOptions scrollGesturesEnabled(boolean on) { return this; }

    public MapLibreMapOptions horizontalScrollGesturesEnabled(boolean on) { return this; }

    public MapLibreMapOptions zoomGesturesEnabled(boolean on) { return this; }

    public MapLibreMapOptions doubleTapGesturesEnabled(boolean on) { return this; }

    public MapLibreMapOptions quickZoomGesturesEnabled(boolean on) { return this; }
}
