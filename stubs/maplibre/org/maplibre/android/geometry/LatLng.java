/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.geometry;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
