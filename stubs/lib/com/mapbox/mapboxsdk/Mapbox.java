// Stand-in for the Mapbox Maps SDK 9 (entry point): the real SDK sets up its native engine here;
// this build has none, so it only keeps the application context and the access token.
package com.mapbox.mapboxsdk;

import android.content.Context;
import androidx.annotation.Nullable;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, @Nullable String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }
}
