/* Run-time stand-in for MapLibre (org.maplibre:android-sdk), whose native renderer cannot load on a JVM.
 * Only on the class path of the tests and the start command, ahead of the real classes; the app
 * compiles against the real package. Just the members the app calls: it draws a plain surface and
 * keeps the camera, style, sources and layers it is given. */
package org.maplibre.android.style.expressions;

public class Expression {
    private final String json;

    private Expression(String json) { this.json = json; }

    public static Expression raw(String json) { return new Expression(json); }

    public static Expression get(String key) { return new Expression("[\"get\",\"" + key + "\"]"); }

    public static Expression literal(Number value) { return new Expression(String.valueOf(value)); }

    public static Expression literal(String value) { return new Expression("\"" + value + "\""); }

    public static Expression switchCase(Expression... input) {
        StringBuilder json = new StringBuilder("[\"case\"");
        for (Expression e : input) json.append(',').append(e.json);
        return new Expression(json.append(']').toString());
    }

    @Override
    public String toString() { return json; }
}
