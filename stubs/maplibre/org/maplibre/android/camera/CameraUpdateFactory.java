/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }

    /** Centres on the bounds; the stand-in keeps the zoom, as no frame is drawn to fit. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> new CameraPosition.Builder()
            .target(bounds.getCenter())
            .zoom(map.getCameraPosition().zoom)
            .build();
    }
}
