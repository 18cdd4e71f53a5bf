/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom;

        public Builder target(LatLng target) { this.target = target; return this; }

        public Builder zoom(double zoom) { this.zoom = zoom; return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom); }
    }
}
