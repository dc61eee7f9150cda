// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolDragListener {
    void onAnnotationDragStarted(Symbol symbol);

    void onAnnotationDrag(Symbol symbol);

    void onAnnotationDragFinished(Symbol symbol);
}
