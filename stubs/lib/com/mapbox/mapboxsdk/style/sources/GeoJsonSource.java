// Stand-in for the Mapbox Maps SDK 9 (GeoJSON source): the real SDK's sources live in native code
// that ships only for Android devices, so this build uses its own. It keeps its features, which
// MapboxMap.queryRenderedFeatures reads through querySourceFeatures.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
    private volatile List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    /** Replaces the features; may be called from any thread. */
    public void setGeoJson(FeatureCollection collection) {
        List<Feature> list = collection == null ? null : collection.features();
        features = list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /** The source's features; filters are not evaluated by this stand-in, so filter must be null. */
    public List<Feature> querySourceFeatures(Expression filter) {
        if (filter != null) throw new UnsupportedOperationException("filters are not evaluated by the stand-in");
        return features;
    }
}
