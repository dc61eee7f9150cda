// Stand-in for the Mapbox Maps SDK 9 (layer property factory): the real SDK's style classes need
// native code that ships only for Android devices, so this build uses its own. Each method names
// its property as in the style specification.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.utils.ColorUtils;

/**
 * Pairs each style-specification property name with its value as a plain PropertyValue, which
 * Layer.setProperties stores by name, so a later value for the same name replaces the earlier one;
 * the Mapbox SDK builds layout or paint PropertyValue subclasses instead.
 */
public final class PropertyFactory {
    private PropertyFactory() {
    }

    public static PropertyValue<String> visibility(String value) { return new PropertyValue<>("visibility", value); }
    public static PropertyValue<String> iconImage(String value) { return new PropertyValue<>("icon-image", value); }
    public static PropertyValue<Expression> iconImage(Expression value) { return new PropertyValue<>("icon-image", value); }
    public static PropertyValue<String> iconAnchor(String value) { return new PropertyValue<>("icon-anchor", value); }
    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>("icon-allow-overlap", value); }
    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return new PropertyValue<>("icon-ignore-placement", value); }
    public static PropertyValue<Float[]> iconOffset(Float[] value) { return new PropertyValue<>("icon-offset", value); }
    public static PropertyValue<Float> iconSize(Float value) { return new PropertyValue<>("icon-size", value); }
    public static PropertyValue<Expression> iconRotate(Expression value) { return new PropertyValue<>("icon-rotate", value); }
    public static PropertyValue<Float> textSize(Float value) { return new PropertyValue<>("text-size", value); }
    public static PropertyValue<Expression> textField(Expression value) { return new PropertyValue<>("text-field", value); }
    public static PropertyValue<Float> lineWidth(Float value) { return new PropertyValue<>("line-width", value); }
    public static PropertyValue<Expression> lineWidth(Expression value) { return new PropertyValue<>("line-width", value); }
    public static PropertyValue<String> lineCap(String value) { return new PropertyValue<>("line-cap", value); }
    public static PropertyValue<String> lineJoin(String value) { return new PropertyValue<>("line-join", value); }
    public static PropertyValue<Float[]> lineDasharray(Float[] value) { return new PropertyValue<>("line-dasharray", value); }

    /** The colour as the style's "rgba(r, g, b, a)" string. */
    public static PropertyValue<String> lineColor(int value) {
        return new PropertyValue<>("line-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<Expression> lineColor(Expression value) { return new PropertyValue<>("line-color", value); }
}
