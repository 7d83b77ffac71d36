// Stand-in for the navigator's mini-map service (ru.yandex.yandexnavi/jq.MiniMapFrameService):
// a Binder that keeps the fullscreen choice, stamp and night flag it is sent and draws 384x384
// PNG frames from that state.
package com.example.instrumentawdprobe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;

public final class NavigatorMiniMapService extends Binder {
    static final String PACKAGE = "ru.yandex.yandexnavi";
    static final String SERVICE = "jq.MiniMapFrameService";
    private static final String DESCRIPTOR = "ru.yandex.yandexmaps.minimap.IMiniMapFrames";

    volatile boolean fullscreen;
    volatile long stamp;
    volatile boolean night;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code < 1 || code == 2 || code > 7) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        if (code == 6 || code == 7) {
            if (code == 7) stamp = data.readLong();
            fullscreen = data.readInt() == 1;
            reply.writeNoException();
            reply.writeInt(1);
        } else if (code == 5 || code == 3) {
            night = data.readInt() == 1;
            reply.writeNoException();
            if (code == 5) reply.writeInt(night ? 1 : 0);
        } else if (code == 4) {
            String revision = data.readString();
            boolean camera = data.readInt() == 1;
            data.readDouble();
            data.readDouble();
            int speed = data.readInt();
            reply.writeNoException();
            reply.writeByteArray(frame(camera, speed));
            reply.writeLong(SystemClock.elapsedRealtime());
            reply.writeString(revision);
        } else {
            reply.writeNoException();
            reply.writeByteArray(frame(false, 0));
            reply.writeLong(SystemClock.elapsedRealtime());
        }
        return true;
    }

    private byte[] frame(boolean camera, int speed) {
        Bitmap bitmap = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(night ? 0xff1b2630 : 0xffe3e9ee);
        paint.setColor(night ? 0xff75d6a7 : 0xff2f7d5b);
        paint.setStrokeWidth(18);
        canvas.drawLine(192, 384, 192, 0, paint);
        if (camera) {
            paint.setColor(0xffd83a3a);
            canvas.drawCircle(192, 150, 34, paint);
            paint.setColor(0xffffffff);
            paint.setTextSize(30);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(speed), 192, 161, paint);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        return png.toByteArray();
    }
}
