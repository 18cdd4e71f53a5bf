/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {
    private CameraPosition camera;
    private final List<OnCameraIdleListener> idle = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> moveStarted = new ArrayList<>();
    private final List<OnMapClickListener> clicks = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    MapLibreMap(CameraPosition camera) {
        this.camera = camera != null ? camera : new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
        Style style = builder.build();
        main.post(() -> loaded.onStyleLoaded(style));
    }

    public void setMinZoomPreference(double zoom) { }

    public void setMaxZoomPreference(double zoom) { }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStarted.add(listener); }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idle.add(listener); }

    public void addOnMapClickListener(OnMapClickListener listener) { clicks.add(listener); }

    /** Moves the camera at once (no frames are drawn) and reports it settled. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        for (OnCameraMoveStartedListener l : new ArrayList<>(moveStarted)) l.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        camera = update.getCameraPosition(this);
        for (OnCameraIdleListener l : new ArrayList<>(idle)) l.onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }
}
