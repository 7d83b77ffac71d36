// Stand-in for the ambient-light bridge app (content://com.example.exeedambientbridge) that
// CameraAmbientLight calls: "ready" answers ok, "put" writes a value into Settings.System.
package com.example.instrumentawdprobe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public final class AmbientBridgeProvider extends ContentProvider {
    static final String AUTHORITY = "com.example.exeedambientbridge";

    @Override public boolean onCreate() { return true; }

    @Override public Bundle call(String method, String key, Bundle extras) {
        Bundle result = new Bundle();
        if ("ready".equals(method)) {
            result.putBoolean("ok", true);
        } else if ("put".equals(method)) {
            // A null value clears the key.
            result.putBoolean("ok", Settings.System.putString(getContext().getContentResolver(),
                    key, extras == null ? null : extras.getString("value")));
        } else {
            return null;
        }
        return result;
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { throw new UnsupportedOperationException(); }
}
