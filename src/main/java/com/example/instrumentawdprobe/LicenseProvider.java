/*
 * Exposes license state to other apps only through the "status" call; every query, insert, delete
 * and update throws. A caller running under a different uid must be one fixed package whose single
 * signing certificate matches a fixed SHA-256 digest. After that check, LicenseManager is asked
 * for the remaining validity, with the caller's identity cleared.
 */
package com.example.instrumentawdprobe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import java.security.MessageDigest;

public final class LicenseProvider extends ContentProvider {
    /**
     * Providers are created at every start of the app's process, so the beta log starts here.
     */
    @Override public boolean onCreate() { BetaLog.init(getContext()); return true; }
    /**
     * Any method other than "status" throws IllegalArgumentException, so callers get no fallback
     * result.
     */
    @Override public Bundle call(String method, String ignored, Bundle ignored2) {
        if (!"status".equals(method)) throw new IllegalArgumentException("Unknown method");
        // Calls from this app's own uid skip the signature check.
        if (Binder.getCallingUid() != Process.myUid()) {
            try {
                PackageInfo proPackage = getContext().getPackageManager().getPackageInfo(
                        "com.telenav.app.arp",
                        PackageManager.GET_SIGNATURES);
                // The check fails if the package's uid differs from the caller's, if it has more
                // or fewer than one signature, or if the digest differs. A lookup error, such as
                // the package not being installed, also fails it, and every failure leaves as
                // SecurityException "Untrusted caller".
                if (proPackage.applicationInfo.uid != Binder.getCallingUid()
                        || proPackage.signatures.length != 1
                        || !UpdateTrust.hex(MessageDigest.getInstance("SHA-256")
                                    .digest(proPackage.signatures[0].toByteArray()))
                            .equalsIgnoreCase("bf40e3de4fa2b9e2cac99b77fc8f2c0444c2b1b22462df0a856a5c454215b28e")) {
                    throw new SecurityException("Caller");
                }
            } catch (Exception error) {
                throw new SecurityException("Untrusted caller", error);
            }
        }
        // LicenseManager work runs under this app's identity rather than the caller's, and the
        // finally block restores the caller's identity even when an exception is thrown.
        long identity = Binder.clearCallingIdentity();
        try {
            LicenseManager manager = LicenseManager.get(getContext());
            // While the cache is still loading the call throws, so a caller can tell loading apart
            // from a denied license.
            if (!manager.ready()) throw new IllegalStateException("License cache loading");
            Bundle result = new Bundle();
            long validMs = manager.validForMs();
            // allowed is derived only from validMs; for example, 0 or a negative value gives
            // false.
            result.putBoolean("allowed", validMs > 0);
            result.putLong("validForMs", validMs);
            return result;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { throw new UnsupportedOperationException(); }
}
