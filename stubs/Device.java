// Stand-ins for the device's screen-capture service, screen and compositor, which Robolectric lacks.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.*;
import android.os.RemoteException;
import android.view.Surface;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowNativeImageReader;

public class Device {
    public static MediaProjection projection;
    private static ImageReader capture;

    // A granted result gives a working projection; stopping it, as the system's UI does, calls onStop.
    @Implements(MediaProjectionManager.class)
    public static class CaptureService {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) return null;
            return projection = new MediaProjection(RuntimeEnvironment.getApplication(), new IMediaProjection.Default() {
                private IMediaProjectionCallback callback;
                public void start(IMediaProjectionCallback callback) { this.callback = callback; }
                public void stop() throws RemoteException { callback.onStop(); }
            });
        }
    }

    // Hands out the frames that paint draws: in native graphics mode acquireLatestImage never returns.
    @Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
    public static class Screen extends ShadowNativeImageReader {
        @RealObject private ImageReader reader;

        /**
         * Returns the oldest queued image rather than the newest, unlike
         * ImageReader.acquireLatestImage, which discards older images.
         */
        @Implementation
        protected Image acquireLatestImage() { return reader.acquireNextImage(); }

        @Implementation
        protected Surface getSurface() { capture = reader; return super.getSurface(); }
    }

    // The compositor: draws the foreground activity into the surface the virtual display got last.
    public static void paint(Activity activity) {
        Surface surface = capture.getSurface(); Canvas canvas = surface.lockHardwareCanvas();
        activity.getWindow().getDecorView().draw(canvas); surface.unlockCanvasAndPost(canvas);
    }
}
