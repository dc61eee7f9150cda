// Stand-in for the Mapbox Maps SDK 9 (layer property values): the real SDK's style classes need
// native code that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.style.layers;

/** A named layer property and its value: a constant, an Expression or a style-JSON array. */
public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() { return name + ": " + value; }
}
