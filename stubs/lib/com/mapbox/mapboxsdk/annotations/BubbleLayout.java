// Stand-in for the Mapbox Maps SDK 9 (info-window bubble): part of the SDK whose map classes need
// native code that ships only for Android devices, so this build uses its own. It lays out its
// children as a LinearLayout and keeps the arrow position; it draws no bubble outline.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BubbleLayout extends LinearLayout {
    private float arrowPosition;

    public BubbleLayout(Context context) { super(context); }
    public BubbleLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public float getArrowPosition() { return arrowPosition; }

    public BubbleLayout setArrowPosition(float arrowPosition) {
        this.arrowPosition = arrowPosition;
        return this;
    }
}
