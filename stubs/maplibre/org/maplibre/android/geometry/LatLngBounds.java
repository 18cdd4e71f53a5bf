/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.geometry;

public final class LatLngBounds {
    private final double north, east, south, west;

    private LatLngBounds(double north, double east, double south, double west) {
        this.north = north; this.east = east; this.south = south; this.west = west;
    }

    public LatLng getCenter() { return new LatLng((north + south) / 2, (east + west) / 2); }

    public static final class Builder {
        private double north = -90, east = -180, south = 90, west = 180;

        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
            return this;
        }

        public LatLngBounds build() { return new LatLngBounds(north, east, south, west); }
    }
}
