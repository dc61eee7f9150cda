// Stand-in for the Mapbox Maps SDK 9 (style layers): the real SDK's layers live in native code that
// ships only for Android devices, so this build uses its own. A layer keeps its id, source id and
// properties; the Style builds plain Layers for style-JSON layer types without a class here.
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    public Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }
    public String getSourceId() { return sourceId; }

    /** Sets the properties; null entries are skipped. */
    public void setProperties(PropertyValue<?>... values) {
        synchronized (properties) {
            for (PropertyValue<?> value : values) {
                if (value != null) properties.put(value.name, value);
            }
        }
    }

    public Layer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public PropertyValue<String> getVisibility() { return property("visibility", Property.VISIBLE); }

    /** The property's value, or the style specification's default when it was never set. */
    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> property(String name, T defaultValue) {
        synchronized (properties) {
            PropertyValue<?> value = properties.get(name);
            return value != null ? (PropertyValue<T>) value : new PropertyValue<>(name, defaultValue);
        }
    }
}
