// Stand-in for the Mapbox Maps SDK 9 (map style): the real SDK's style lives in native code that
// ships only for Android devices, so this build uses its own. Style.Builder.fromUri fetches the
// style JSON over HTTP(S) and the Style keeps its layers (id, type, source, layout and paint
// properties), its sources (GeoJSON with inline data, raster tiles) and the images added to it.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Style {
    private static final String TAG = "Mbgl-Style";
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final List<Layer> layers = new ArrayList<>();
    private final List<Source> sources = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    /** Builds the style from its JSON, then adds the builder's images and layers. */
    Style(JsonObject json, Builder builder) {
        JsonObject sourceJson = json.has("sources") ? json.getAsJsonObject("sources") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : sourceJson.entrySet()) {
            sources.add(source(entry.getKey(), entry.getValue().getAsJsonObject()));
        }
        JsonArray layerJson = json.has("layers") ? json.getAsJsonArray("layers") : new JsonArray();
        for (JsonElement element : layerJson) layers.add(layer(element.getAsJsonObject()));
        for (Map.Entry<String, Drawable> image : builder.images.entrySet()) addImage(image.getKey(), image.getValue());
        for (Object[] entry : builder.layers) addLayerBelow((Layer) entry[0], (String) entry[1]);
    }

    public synchronized void addImage(String name, Bitmap image) { images.put(name, image); }
    public void addImage(String name, Drawable image) { addImage(name, bitmap(image)); }
    public synchronized void addImages(HashMap<String, Bitmap> images) { this.images.putAll(images); }
    public synchronized void removeImage(String name) { images.remove(name); }

    /** The layers, bottom first. */
    public synchronized List<Layer> getLayers() { return new ArrayList<>(layers); }
    public synchronized List<Source> getSources() { return new ArrayList<>(sources); }

    public synchronized Layer getLayer(String id) {
        for (Layer layer : layers) if (layer.getId().equals(id)) return layer;
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) { return (T) getLayer(id); }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Source> T getSourceAs(String id) {
        for (Source source : sources) if (source.getId().equals(id)) return (T) source;
        return null;
    }

    public synchronized void addSource(Source source) {
        // A duplicate id throws IllegalStateException here, where the SDK throws its
        // CannotAddSourceException.
        if (getSourceAs(source.getId()) != null) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.add(source);
    }

    /** Removes the source unless a layer still uses it. */
    public synchronized boolean removeSource(String id) {
        for (Layer layer : layers) {
            if (id.equals(layer.getSourceId())) {
                Log.w(TAG, "Source '" + id + "' is in use, cannot remove");
                return false;
            }
        }
        return sources.remove(getSourceAs(id));
    }

    public boolean removeSource(Source source) { return removeSource(source.getId()); }

    public synchronized boolean removeLayer(Layer layer) { return layers.remove(getLayer(layer.getId())); }

    /** Adds the layer just below the named one, or on top when there is no such layer. */
    public synchronized void addLayerBelow(Layer layer, String below) {
        // A duplicate id throws IllegalStateException here, where the SDK throws its
        // CannotAddLayerException.
        if (getLayer(layer.getId()) != null) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        Layer anchor = below == null ? null : getLayer(below);
        layers.add(anchor == null ? layers.size() : layers.indexOf(anchor), layer);
    }

    private static Source source(String id, JsonObject json) {
        String type = string(json, "type");
        if ("geojson".equals(type)) {
            JsonElement data = json.get("data");
            // A GeoJSON source whose data is a URL string starts out empty here and is never
            // fetched, unlike the SDK, which loads the data from that URL.
            if (data == null || !data.isJsonObject()) return new GeoJsonSource(id, FeatureCollection.fromFeatures(new ArrayList<>()));
            JsonObject object = data.getAsJsonObject();
            String dataType = string(object, "type");
            if ("FeatureCollection".equals(dataType)) return new GeoJsonSource(id, FeatureCollection.fromJson(object.toString()));
            if (!"Feature".equals(dataType)) { // a bare geometry
                JsonObject feature = new JsonObject();
                feature.addProperty("type", "Feature");
                feature.add("geometry", object);
                feature.add("properties", new JsonObject());
                object = feature;
            }
            return new GeoJsonSource(id, FeatureCollection.fromFeature(Feature.fromJson(object.toString())));
        }
        if ("raster".equals(type)) {
            List<String> tiles = new ArrayList<>();
            if (json.has("tiles")) for (JsonElement tile : json.getAsJsonArray("tiles")) tiles.add(tile.getAsString());
            TileSet tileSet = new TileSet("2.1.0", tiles.toArray(new String[0]));
            if (json.has("scheme")) tileSet.setScheme(string(json, "scheme"));
            return new RasterSource(id, tileSet, json.has("tileSize") ? json.get("tileSize").getAsInt() : 512);
        }
        // Any other source type, such as vector, becomes a plain Source in this stub, whereas the
        // SDK hands back its typed class, such as VectorSource.
        return new Source(id);
    }

    private static Layer layer(JsonObject json) {
        String id = string(json, "id"), type = string(json, "type"), source = string(json, "source");
        // Fill, circle, background and other layer types become a plain Layer here, unlike the
        // SDK, which returns FillLayer, CircleLayer and so on.
        Layer layer = "symbol".equals(type) ? new SymbolLayer(id, source)
                : "line".equals(type) ? new LineLayer(id, source)
                : "raster".equals(type) ? new RasterLayer(id, source)
                : new Layer(id, source);
        for (String group : new String[] {"layout", "paint"}) {
            if (!json.has(group)) continue;
            for (Map.Entry<String, JsonElement> property : json.getAsJsonObject(group).entrySet()) {
                layer.setProperties(new PropertyValue<>(property.getKey(), value(property.getValue())));
            }
        }
        return layer;
    }

    /** Numbers as Float, strings, booleans; anything else (an expression) stays JSON. */
    private static Object value(JsonElement element) {
        if (!element.isJsonPrimitive()) return element;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) return primitive.getAsFloat();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        return primitive.getAsString();
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Bitmap bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth()), height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;
        private final Map<String, Drawable> images = new HashMap<>();
        private final List<Object[]> layers = new ArrayList<>();

        public Builder fromUri(String uri) { this.uri = uri; return this; }
        public Builder withImage(String id, Drawable image) { images.put(id, image); return this; }
        public Builder withLayer(Layer layer) { layers.add(new Object[] {layer, null}); return this; }
        public Builder withLayerBelow(Layer layer, String below) { layers.add(new Object[] {layer, below}); return this; }

        /** Fetches and parses the style JSON on a background thread; builds and delivers the style on the main looper. */
        void load(OnStyleLoaded loaded) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try (Response response = HTTP.newCall(new Request.Builder().url(uri).build()).execute()) {
                    if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code());
                    JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    main.post(() -> loaded.onStyleLoaded(new Style(json, this)));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load style " + uri, e);
                }
            }, "style-loader").start();
        }
    }
}
