/*
 * Fetches encoded map images from a bound frame service and shows them in a target ImageView,
 * revealing a fallback view whenever no fresh frame is on screen. The tick runnable runs every 100
 * ms on the main thread and handles binding, staleness checks and issuing requests. requestFrame
 * runs the binder transactions on one worker thread and posts the result back to the main thread.
 * A result is applied only if generation still equals the value captured when the request was
 * issued. setTarget, setCamera, releaseBinding and close bump generation, so replies for an old
 * view, camera or binder are dropped. close stops the loop and the worker.
 */
package com.example.instrumentawdprobe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/**
 * Client for <code>ru.yandex.yandexnavi/jq.MiniMapFrameService</code>. It copies the service's
 * mini-map frames into the route panel and shows the fallback view while no fresh frame is available.
 */
final class NavigatorMiniMapFrames {
    private static final String TAG = "NavigatorMiniMapFrames";
    /**
     * Written as the interface token at the start of every parcel sent to the service, for all
     * transaction codes.
     */
    private static final String DESCRIPTOR = "ru.yandex.yandexmaps.minimap.IMiniMapFrames";

    private final Context context;
    /**
     * Fields other than themeBinder, nativeThemeUnsupportedBinder and sentTheme are touched only
     * on this thread; those three are read and written on the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so binder transactions never overlap each other.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ImageView target;
    private View fallback;
    private IBinder binder;
    private boolean bound;
    private boolean closed;
    /**
     * Set before work is submitted and cleared in the main-thread reply, so tick starts no second
     * request while one is pending, even after generation changes.
     */
    private boolean busy;
    /**
     * SystemClock.elapsedRealtime() value in ms before which tick makes no bindService attempt.
     */
    private long nextBind;
    /**
     * Capture time of the frame on screen as reported by the service, checked against
     * elapsedRealtime through NavigatorFramePolicy.isFresh; 0 means no frame is shown.
     */
    private long lastFrame;
    /**
     * Binder that last accepted the code-3 theme transaction, paired with sentTheme, so that
     * transaction is resent only when the binder or night mode changes.
     */
    private IBinder themeBinder;
    /**
     * Binder that rejected the code-5 theme transaction; code 5 is not tried again while the same
     * binder is in use.
     */
    private IBinder nativeThemeUnsupportedBinder;
    private String status = "Карта ПП: режим «Маршрут» не открыт";
    /**
     * Stamp carried by each request; a reply whose stamp no longer matches is ignored.
     */
    private int generation;
    /**
     * -1 equals neither 0 nor 1, so the first code-3 theme transaction is always sent.
     */
    private int sentTheme = -1;
    private SpeedCamera camera;
    /**
     * Random token per camera change, sent with each request; the service echoes it back with its
     * frame.
     */
    private String cameraRevision = UUID.randomUUID().toString();
    /**
     * Revision echoed with the frame on screen; empty means no frame is confirmed for the current
     * camera.
     */
    private String displayedCameraRevision = "";
    private IntConsumer themeListener;

    NavigatorMiniMapFrames(Context context) {
        this.context = context.getApplicationContext();
        // Starts the loop at once; it keeps rescheduling itself, even with no target, until close
        // sets closed.
        main.post(tick);
    }

    String getStatus() {
        return status;
    }

    private void showFallback() {
        View view = fallback;
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps a visible, fresh image and only updates the status; otherwise it drops the image,
     * resets lastFrame and reveals the fallback.
     */
    private void retainFreshFrameOrFallback() {
        ImageView image = target;
        if (image != null
                && image.getVisibility() == View.VISIBLE
                && NavigatorFramePolicy.isFresh(lastFrame, SystemClock.elapsedRealtime())) {
            status = "Карта ПП: кадры Навигатора; ожидание обновления значка камеры";
            return;
        }
        lastFrame = 0L;
        if (image != null) {
            image.setVisibility(View.INVISIBLE);
            image.setImageDrawable(null);
        }
        showFallback();
        status = "Карта ПП: нет свежего кадра; резервная карта";
    }

    void setThemeListener(IntConsumer listener) {
        themeListener = listener;
    }

    /**
     * Same reference, or same id, coordinates and speed, changes nothing. For example, the same id
     * with a new speed gets a new revision and bumps generation, so a pending reply is discarded.
     */
    void setCamera(SpeedCamera value) {
        if (camera == value) return;
        if (camera != null && value != null
                && camera.id == value.id
                && camera.latitude == value.latitude
                && camera.longitude == value.longitude
                && camera.speed == value.speed) return;
        camera = value;
        cameraRevision = UUID.randomUUID().toString();
        displayedCameraRevision = "";
        generation++;
        retainFreshFrameOrFallback();
    }

    /**
     * True only while a fresh, visible frame is shown whose echoed revision matches the current
     * camera's and the ids are equal.
     */
    boolean showsCamera(SpeedCamera value) {
        return value != null
                && camera != null
                && value.id == camera.id
                && target != null
                && target.getVisibility() == View.VISIBLE
                && cameraRevision.equals(displayedCameraRevision)
                && NavigatorFramePolicy.isFresh(lastFrame, SystemClock.elapsedRealtime());
    }

    /**
     * Resetting nextBind to 0 overrides the 10 s delay set by releaseBinding, so the next tick
     * rebinds at once; lastFrame 0 makes that tick hide the target.
     */
    void restartAfterFullscreen() {
        releaseBinding();
        nextBind = 0L;
        lastFrame = 0L;
        showFallback();
    }

    /**
     * showFallback runs before fallback is reassigned, so it reveals the outgoing fallback view.
     * The new target starts invisible, and the new fallback becomes visible only once a tick or
     * later step finds no fresh frame.
     */
    void setTarget(ImageView view, View replacedByFrame) {
        if (target == view) return;
        if (target != null) {
            target.setImageDrawable(null);
            target.setVisibility(View.INVISIBLE);
        }
        showFallback();
        fallback = replacedByFrame;
        target = view;
        status = view == null ? "Карта ПП: мини-виджет закрыт" : "Карта ПП: ожидание кадров Навигатора; резервная карта";
        lastFrame = 0L;
        displayedCameraRevision = "";
        generation++;
        if (view != null) view.setVisibility(View.INVISIBLE);
    }

    /**
     * Bumping generation makes a pending reply for the old binder be ignored. unbindService throws
     * IllegalArgumentException when the connection is not registered, and that is swallowed.
     */
    private void releaseBinding() {
        binder = null;
        generation++;
        if (bound) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
        bound = false;
        // Wait before the next bind attempt instead of binding again on every refresh tick.
        nextBind = SystemClock.elapsedRealtime() + 10_000L;
    }

    /**
     * The binder is cleared on disconnect without unbinding, so bound stays true and no new bind
     * is attempted. Death and null binding release the binding fully and schedule a rebind 10 s
     * later.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            BetaLog.i(TAG, "Navigator frame service connected");
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }

        @Override public void onBindingDied(ComponentName name) {
            releaseBinding();
        }

        @Override public void onNullBinding(ComponentName name) {
            releaseBinding();
        }
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            long now = SystemClock.elapsedRealtime();
            // Nothing except rescheduling happens while the target is missing or detached from its
            // window.
            if (target != null && target.isAttachedToWindow()) {
                if (!NavigatorFramePolicy.isFresh(lastFrame, now)) {
                    target.setVisibility(View.INVISIBLE);
                    target.setImageDrawable(null);
                    showFallback();
                    status = binder == null
                            ? "Карта ПП: сервис кадров не подключён; резервная карта"
                            : "Карта ПП: нет свежего кадра; резервная карта";
                }
                // nextBind is pushed forward before binding, so both refused and throwing binds
                // wait 10 s before the next attempt.
                if (!bound && now >= nextBind) {
                    nextBind = now + 10_000L;
                    Intent intent = new Intent("ru.yandex.yandexmaps.MINIMAP_FRAME_SERVICE");
                    // Intent.filterEquals compares data, so the elapsedRealtime suffix makes each
                    // attempt's intent differ from earlier ones.
                    intent.setData(Uri.parse("exeed-minimap://session/"
                            + SystemClock.elapsedRealtime()));
                    intent.setComponent(new ComponentName("ru.yandex.yandexnavi",
                            "jq.MiniMapFrameService"));
                    try {
                        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                        // A refused bind still registers the connection; it is released here.
                        if (!bound) context.unbindService(connection);
                    } catch (RuntimeException error) {
                        BetaLog.w(TAG, "Frame service unavailable", error);
                    }
                }
                // Requests pause while one is pending, so at most one is in flight.
                if (binder != null && !busy) requestFrame(binder, generation);
            }
            main.postDelayed(this, 100L);
        }
    };

    /**
     * Reads night mode and snapshots lastFrame, cameraRevision and camera on the main thread, then
     * runs the transactions on the worker. The order is: the code-5 theme, the code-3 theme if
     * needed, then the frame.
     */
    private void requestFrame(IBinder remote, int expected) {
        final Configuration configuration = context.getResources().getConfiguration();
        final boolean night = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        busy = true;
        final long previousFrameTime = lastFrame;
        final String expectedCameraRevision = cameraRevision;
        final SpeedCamera expectedCamera = camera;
        worker.execute(() -> {
            Bitmap bitmap = null;
            long capturedAt = 0L;
            int theme = -1;
            boolean cameraChanged = false;
            String serviceCameraRevision = "";
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Prefer the service's own theme transaction; remember binders that reject it.
                boolean nativeThemeRequested = nativeThemeUnsupportedBinder != remote;
                if (nativeThemeRequested) {
                    Parcel themeData = Parcel.obtain();
                    Parcel themeReply = Parcel.obtain();
                    try {
                        themeData.writeInterfaceToken(DESCRIPTOR);
                        themeData.writeInt(night ? 1 : 0);
                        // A false return is treated like a rejection, and the binder is remembered
                        // so code 5 is skipped for it.
                        nativeThemeRequested = remote.transact(5, themeData, themeReply, 0);
                        if (nativeThemeRequested) {
                            try {
                                themeReply.readException();
                                // A reply without the theme int is a rejection too.
                                if (themeReply.dataAvail() < 4) throw new IllegalStateException("short theme reply");
                                theme = themeReply.readInt();
                            } catch (RuntimeException rejected) {
                                nativeThemeRequested = false;
                                nativeThemeUnsupportedBinder = remote;
                            }
                        } else {
                            nativeThemeUnsupportedBinder = remote;
                        }
                    } finally {
                        themeData.recycle();
                        themeReply.recycle();
                    }
                }

                // Code 3 is used only when code 5 did not yield a theme; its failure is logged and
                // the frame request still proceeds.
                if (!nativeThemeRequested && (themeBinder != remote || sentTheme != (night ? 1 : 0))) {
                    Parcel themeData = Parcel.obtain();
                    Parcel themeReply = Parcel.obtain();
                    try {
                        themeData.writeInterfaceToken(DESCRIPTOR);
                        themeData.writeInt(night ? 1 : 0);
                        if (!remote.transact(3, themeData, themeReply, 0)) {
                            throw new IllegalStateException("SET_THEME rejected");
                        }
                        themeReply.readException();
                        themeBinder = remote;
                        sentTheme = night ? 1 : 0;
                    } catch (Exception error) {
                        // A stale theme value is cosmetic; it must not stop the frame request.
                        BetaLog.w(TAG, "Theme update failed; still requesting map frame", error);
                    } finally {
                        themeData.recycle();
                        themeReply.recycle();
                    }
                }
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(expectedCameraRevision);
                // Camera block: a 1/0 presence flag, latitude, longitude and speed clamped to at
                // least 0 (for example −5 becomes 0); a null camera sends 0 and zeros.
                data.writeInt(expectedCamera == null ? 0 : 1);
                data.writeDouble(expectedCamera == null ? 0.0 : expectedCamera.latitude);
                data.writeDouble(expectedCamera == null ? 0.0 : expectedCamera.longitude);
                data.writeInt(expectedCamera == null
                        ? 0 : Math.max(0, expectedCamera.speed));
                boolean cameraApiUsed = remote.transact(4, data, reply, 0);
                // When code 4 is unsupported, both parcels are emptied and code 1 is sent with
                // only the token. Its reply carries no revision string, so cameraChanged stays
                // false.
                if (!cameraApiUsed) {
                    data.setDataSize(0);
                    data.setDataPosition(0);
                    reply.setDataSize(0);
                    reply.setDataPosition(0);
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!remote.transact(1, data, reply, 0)) {
                        throw new IllegalStateException("GET_FRAME rejected");
                    }
                }
                // Reply layout read here: exception header, frame bytes, capture time, then the
                // echoed revision string for code 4 only.
                reply.readException();
                byte[] bytes = reply.createByteArray();
                capturedAt = reply.readLong();
                if (cameraApiUsed) {
                    serviceCameraRevision = reply.readString();
                    cameraChanged = !expectedCameraRevision.equals(serviceCameraRevision);
                }
                // Decoding requires a matching revision, shouldDecode's approval against the
                // previous frame time, and 1 to 900,000 bytes.
                if (!cameraChanged && NavigatorFramePolicy.shouldDecode(
                        capturedAt, previousFrameTime,
                        SystemClock.elapsedRealtime())
                        && bytes != null && bytes.length > 0
                        && bytes.length <= 900_000) {
                    // The bounds-only pass reads dimensions without allocating pixels; the full
                    // decode runs only for sizes isSupportedSize accepts, and it may still return
                    // null.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (NavigatorFramePolicy.isSupportedSize(bounds.outWidth, bounds.outHeight)) {
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                }
            } catch (Exception error) {
                // Any failure leaves bitmap null, so nothing new is shown; tick brings the
                // fallback back once the current frame goes stale.
                BetaLog.w(TAG, "Frame read failed; using local map", error);
            } finally {
                data.recycle();
                reply.recycle();
            }
            // Copy the transaction values into effectively-final lambda locals.
            final int finishedTheme = theme;
            final boolean finishedCameraChanged = cameraChanged;
            final Bitmap decoded = bitmap;
            final long decodedTime = capturedAt;
            final String decodedCameraRevision = serviceCameraRevision;
            main.post(() -> {
                // Cleared unconditionally so a dropped reply cannot stall later requests.
                busy = false;
                if (!closed && expected == generation && target != null) {
                    IntConsumer listener = themeListener;
                    // Receives -1 when no theme was read through code 5.
                    if (listener != null) listener.accept(finishedTheme);
                }
                if (!closed && expected == generation && target != null
                        && finishedCameraChanged) {
                    // The service frame belongs to another camera revision; do not show it.
                    displayedCameraRevision = "";
                    retainFreshFrameOrFallback();
                }
                // Freshness is checked again here because time has passed since the worker read
                // the frame.
                if (!closed && expected == generation && target != null
                        && decoded != null
                        && NavigatorFramePolicy.isFresh(decodedTime,
                        SystemClock.elapsedRealtime())) {
                    View messageOrFallback = fallback;
                    if (messageOrFallback != null) {
                        messageOrFallback.setVisibility(View.INVISIBLE);
                    }
                    target.setImageBitmap(decoded);
                    status = "Карта ПП: кадры Навигатора " + decoded.getWidth() + "×" + decoded.getHeight();
                    target.setVisibility(View.VISIBLE);
                    lastFrame = decodedTime;
                    displayedCameraRevision = decodedCameraRevision;
                } else if (decoded != null) {
                    // A decoded bitmap that is not shown is recycled right away.
                    decoded.recycle();
                }
            });
        });
    }

    /**
     * closed is never reset, so the instance cannot be reused. Setting it first makes queued
     * replies and a pending tick do nothing, and shutdownNow interrupts the worker and discards
     * queued requests.
     */
    void close() {
        closed = true;
        themeListener = null;
        setTarget(null, null);
        main.removeCallbacks(tick);
        releaseBinding();
        worker.shutdownNow();
    }
}
