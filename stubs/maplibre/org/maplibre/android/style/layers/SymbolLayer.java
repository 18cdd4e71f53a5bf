/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) { super(id); }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<Object> getTextField() {
        PropertyValue<?> v = properties.get("text-field");
        return v != null ? (PropertyValue<Object>) v : new PropertyValue<>("text-field", null);
    }
}
