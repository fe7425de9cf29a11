/*
 * Runs a foreground service that mirrors the default display into an ImageReader through a
 * MediaProjection virtual display, drops frames closer than 125 ms apart, JPEG-encodes the rest
 * and hands them to the app's relay client. onStartCommand starts capture only when the relay's
 * current session matches the passed sessionId and is awaiting capture. The projection callback,
 * image listener and display listener are registered on a dedicated worker thread, while the
 * session time limit runs on the main looper. Rotation and captured-content resize both go through
 * resize, which swaps in a reader of the new size. onDestroy clears the relay's capture state and
 * releases display, reader and projection on the worker thread.
 */
package cn.eldevan.remote;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScreenShareService extends Service {
    private MediaProjection projection;
    private VirtualDisplay display;
    private DisplayManager displayManager;
    private ImageReader reader;
    private HandlerThread worker;
    private Handler handler;
    private int width, height, density;
    /**
     * Volatile because onDestroy writes it on the main thread while the image listener and resize
     * read it on the worker thread.
     */
    private volatile boolean stopped = false;
    private boolean started = false;
    private String sessionId;
    /**
     * Elapsed-realtime millis of the last frame sent; read and written only inside the image
     * listener on the worker thread.
     */
    private long lastFrame;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ends the relay session only if it is still this service's session, so a timer left over from
     * an earlier share cannot end a newer one.
     */
    private final Runnable maximumDuration = () -> {
        RelayClient relay = FamilyApplication.get().relay;
        if (relay.session != null && sessionId.equals(relay.session.optString("id"))) relay.end();
    };

    private final DisplayManager.DisplayListener rotationListener = new DisplayManager.DisplayListener() {
        public void onDisplayAdded(int id) {}
        public void onDisplayRemoved(int id) {}
        public void onDisplayChanged(int id) { if (id == Display.DEFAULT_DISPLAY && !stopped) resize(); }
    };

    public int onStartCommand(Intent intent, int flags, int start) {
        // A null intent (system restart of the service) or the notification's "stop" action ends
        // the session and stops the service.
        if (intent == null || "stop".equals(intent.getAction())) {
            FamilyApplication.get().relay.end(); stopSelf(); return START_NOT_STICKY;
        }
        // Repeated start commands are ignored so a second projection is never created on top of
        // the first.
        if (started) return START_NOT_STICKY;
        RelayClient relay = FamilyApplication.get().relay;
        sessionId = intent.getStringExtra("sessionId");
        // Capture starts only when the relay is online, its session id equals the extra, and its
        // status is "awaiting_capture"; any mismatch ends the session.
        if (!relay.online || relay.session == null || !relay.session.optString("id").equals(sessionId) ||
            !relay.session.optString("status").equals("awaiting_capture")) {
            relay.end(); stopSelf(); return START_NOT_STICKY;
        }
        try {
            // Set before any step that can throw, so a failed start is not retried by a later
            // command to this instance.
            started = true;
            NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifications.createNotificationChannel(new NotificationChannel("sharing", "家人正在帮助您", NotificationManager.IMPORTANCE_LOW));
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent end = PendingIntent.getService(this, 1,
                    new Intent(this, ScreenShareService.class).setAction("stop"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "sharing")
                .setSmallIcon(R.drawable.ic_family).setContentTitle("家人正在帮您操作手机")
                .setContentText("屏幕共享中 · 点击结束可立即停止").setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "结束帮助", end).build()).build();
            // The service enters the foreground, with the media projection type on Q and later,
            // before getMediaProjection is called below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(41, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(41, notification);

            worker = new HandlerThread("family-screen"); worker.start();
            handler = new Handler(worker.getLooper());
            MediaProjection.Callback callback = new MediaProjection.Callback() {
                public void onCapturedContentResize(int w, int h) { if (!stopped) resize(); }
                // Posted to the relay's main handler and guarded by the session id, so only the
                // session this projection belongs to is ended.
                public void onStop() { relay.main.post(() -> { if (relay.session != null &&
                    sessionId.equals(relay.session.optString("id"))) relay.end(); }); }
            };
            Intent grant = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("captureData", Intent.class)
                : intent.getParcelableExtra("captureData");
            projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(intent.getIntExtra("resultCode", Activity.RESULT_OK), grant);
            projection.registerCallback(callback, handler);
            // measure must run before createReader because the reader is sized from width and
            // height.
            measure(); reader = createReader();
            display = projection.createVirtualDisplay("Family help", width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
            displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            displayManager.registerDisplayListener(rotationListener, handler);
            // The relay receives the scaled size; the limit is 30 × 60 × 1000 = 1,800,000 ms.
            relay.ready(sessionId, width, height); main.postDelayed(maximumDuration, 30L * 60L * 1000L);
        } catch (Exception error) {
            // Any failure while starting records a message for the UI, ends the session, refreshes
            // the UI and stops.
            relay.message = "屏幕共享未能启动，请重新申请并同意系统授权"; relay.end(); relay.notifyUi(); stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void measure() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w, h;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Rect b = windowManager.getMaximumWindowMetrics().getBounds(); w = b.width(); h = b.height(); }
        else { DisplayMetrics m = new DisplayMetrics(); windowManager.getDefaultDisplay().getRealMetrics(m); w = m.widthPixels; h = m.heightPixels; }
        // Scales the longer side down to at most 1440 px and never up: a 1080×2400 screen gives
        // scale 0.6, so 648×1440; each side is kept at least 2.
        double scale = Math.min(1.0, 1440.0 / Math.max(w, h));
        width = Math.max(2, (int)(w * scale)); height = Math.max(2, (int)(h * scale)); density = metrics.densityDpi;
    }

    private ImageReader createReader() {
        // With two buffers and acquireLatestImage, older pending frames are discarded in favour of
        // the newest.
        ImageReader next = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        next.setOnImageAvailableListener(imageReader -> {
            Image image = null;
            try {
                image = imageReader.acquireLatestImage();
                // Frames are dropped while stopping or whenever the relay has not authorized
                // capture.
                if (image == null || stopped || !FamilyApplication.get().relay.captureAuthorized) return;
                // A 125 ms minimum gap caps the stream at about 8 frames per second.
                long now = SystemClock.elapsedRealtime(); if (now - lastFrame < 125) return; lastFrame = now;
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer source = plane.getBuffer(); int pixelStride = plane.getPixelStride(), rowStride = plane.getRowStride();
                byte[] dense = new byte[width * height * 4];
                // Images whose pixel stride or size differs from the current width and height are
                // skipped, such as those still arriving during a resize.
                if (pixelStride != 4 || image.getWidth() != width || image.getHeight() != height) return;
                for (int y = 0; y < height; y++) {
                    // Copies width × 4 bytes per row from offset y × rowStride, dropping any row
                    // padding; at width 648 that is 2592 bytes of each row.
                    source.position(y * rowStride); source.get(dense, y * width * 4, width * 4);
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The packed RGBA bytes are copied straight into the ARGB_8888 bitmap, whose
                // in-memory byte layout is the same.
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(dense));
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Quality 65; the bitmap is recycled right after compression since only the JPEG
                // bytes are sent.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 65, jpeg); bitmap.recycle();
                FamilyApplication.get().relay.frame(jpeg.toByteArray());
            } catch (Exception ignored) {} finally { if (image != null) image.close(); }
        }, handler);
        return next;
    }

    private void resize() {
        if (display == null || stopped) return;
        int previousWidth = width, previousHeight = height;
        // Display-change events that leave the scaled size unchanged return here without touching
        // the reader.
        measure(); if (width == previousWidth && height == previousHeight) return;
        try {
            // The new reader is attached before the old one is closed; any failure ends the
            // session on the relay's main handler.
            ImageReader old = reader; reader = createReader(); display.resize(width, height, density);
            display.setSurface(reader.getSurface()); old.close();
            FamilyApplication.get().relay.screen(width, height);
        } catch (Exception error) { FamilyApplication.get().relay.main.post(() -> FamilyApplication.get().relay.end()); }
    }

    public void onDestroy() {
        // Setting stopped first makes the worker-thread listeners drop further frames and resizes.
        stopped = true; main.removeCallbacks(maximumDuration);
        RelayClient relay = FamilyApplication.get().relay;
        // Relay capture state is cleared only when it still belongs to this session.
        if (sessionId != null && sessionId.equals(relay.captureSessionId)) {
            relay.captureAuthorized = false; relay.sharing = false; relay.captureSessionId = null;
        }
        if (displayManager != null) displayManager.unregisterDisplayListener(rotationListener);
        // Release runs on the worker thread after already queued callbacks, then quitSafely ends
        // that thread.
        if (handler != null) handler.post(() -> { if (display != null) display.release();
            if (reader != null) reader.close(); if (projection != null) projection.stop(); worker.quitSafely(); });
        stopForeground(STOP_FOREGROUND_REMOVE); relay.notifyUi(); super.onDestroy();
    }

    public IBinder onBind(Intent intent) { return null; }
}
