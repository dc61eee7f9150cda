package jp.dordetia.nps;

import android.content.Context;
import android.media.MediaScannerConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The media scanner of the Robolectric host: Robolectric's own shadow only records the paths and
 * never reports the scan done, so the app's start (SplashActivity.scanMediaFiles) would wait
 * forever. This one reports each path scanned at once, with no new media found.
 * robolectric.properties applies it to every test.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        if (paths == null || callback == null) return;
        for (String path : paths) callback.onScanCompleted(path, null);
    }
}
