/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final String json;
    private final List<Source> sources = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    Style(String json) { this.json = json; }

    public String getJson() { return json; }

    public List<Layer> getLayers() { return new ArrayList<>(layers); }

    public Source getSource(String id) {
        for (Source s : sources) if (s.getId().equals(id)) return s;
        return null;
    }

    public void addSource(Source source) { sources.add(source); }

    public void addLayer(Layer layer) { layers.add(layer); }

    public void addLayerBelow(Layer layer, String below) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                layers.add(i, layer);
                return;
            }
        }
        layers.add(layer);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String json = "{}";

        public Builder fromJson(String json) { this.json = json; return this; }

        public Builder fromUri(String uri) { return this; }

        Style build() { return new Style(json); }
    }
}
