/*
 * Keeps the device's license state. A single worker thread first restores a signed license
 * envelope and a guarded clock from SharedPreferences. Every 10 seconds after that it advances the
 * clock, re-evaluates whether features are allowed, and notifies main-thread listeners when the
 * answer changes. Once nextAttempt passes, request runs a challenge–response exchange on a
 * separate network thread: it signs the server's nonce with an Android Keystore key, verifies the
 * returned claim against this device's fingerprint and key hash, and commits it with a fresh clock
 * anchor. Without a server token, access falls back to a local trial of 604800 trusted seconds.
 */
package com.example.instrumentawdprobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class LicenseManager {
    /**
     * URL is the base that post appends "challenge" or "complete" to. ALIAS names the keystore
     * entry whose private key signs challenges and whose certificate key is hashed into keyHash.
     */
    private static final String URL = "https://license-server.example/licenses/api/v1/", ALIAS =
            "roadassistant.license.v1";
    /**
     * Created lazily by get, which is static synchronized, so concurrent first calls still build
     * one instance.
     */
    private static LicenseManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Single thread: the load task is submitted before the periodic tick, so load runs before any
     * checkpoint touches the clock fields.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Separate from worker, so a 15-second HTTP timeout never delays the clock ticks.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write set, so notifyListeners can iterate while other threads add or remove entries.
     * Adding the same Runnable twice keeps one entry.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guards against overlapping exchanges. It is cleared only in request's finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Set only at the end of load, and set even when load fails. It gates localAllowed, checkpoint
     * and request.
     */
    private volatile boolean ready;
    /**
     * The verified claim, or null. Null sends allowed, validForMs and description down the
     * local-trial branch.
     */
    private volatile JSONObject token;
    private volatile String message = "Подготовка локального теста…";
    private volatile boolean localStarted;
    /**
     * A deadline in elapsedRealtime milliseconds. Both the startup task and the periodic tick
     * compare against it.
     */
    private volatile long nextAttempt;
    /**
     * clockEpoch holds trusted seconds as of the last anchor. The anchor fields record wall,
     * elapsed and boot readings at that moment. persistedEpoch starts at -1 so the first
     * checkpoint always writes. localUsed counts local-trial seconds consumed.
     */
    private long clockEpoch, anchorWall, anchorElapsed, persistedEpoch = -1, localUsed;
    /**
     * Doubles after each failure up to 900000: 60 s, 120 s, 240 s, 480 s, then 900 s from there
     * on.
     */
    private long retryMs = 60000;
    private int anchorBoot;
    /**
     * Last value listeners were told about, so a tick fires them only when allowed() flips.
     */
    private boolean lastAllowed;

    /**
     * Stores the application context rather than the caller's context, and ignores the argument
     * after the first call.
     */
    static synchronized LicenseManager get(Context appContext) {
        if (instance == null) instance = new LicenseManager(appContext.getApplicationContext());
        return instance;
    }

    private LicenseManager(Context appContext) {
        context = appContext;
        prefs = context.getSharedPreferences("license_pilot", 0);
        worker.execute(() -> {
            load();
            // nextCheckEpoch is kept in trusted seconds and converted to an elapsedRealtime
            // deadline here. For example, a stored value 300 s ahead of effectiveNow gives now +
            // 300000 ms. A missing or past value gives 0, so a request starts at once.
            nextAttempt = SystemClock.elapsedRealtime()
                    + Math.max(0, prefs.getLong("nextCheckEpoch", 0) - effectiveNow()) * 1000L;
            if (SystemClock.elapsedRealtime() >= nextAttempt) request();
        });
        worker.scheduleWithFixedDelay(() -> {
            // Runs first so allowed() below reads a freshly folded clock.
            checkpoint();
            boolean next = allowed();
            if (next != lastAllowed) {
                lastAllowed = next;
                notifyListeners();
            }
            if (SystemClock.elapsedRealtime() >= nextAttempt) request();
        }, 10, 10, TimeUnit.SECONDS);
    }

    boolean ready() { return ready; }
    void addListener(Runnable listener) { listeners.add(listener); }
    void removeListener(Runnable listener) { listeners.remove(listener); }

    private void notifyListeners() {
        for (Runnable item : listeners) {
            // Checks membership again when the posted task runs, so a listener removed after
            // posting is skipped.
            main.post(() -> { if (listeners.contains(item)) item.run(); });
        }
    }

    /**
     * Empty until a server claim supplies deviceId or an error response supplies a recovery code.
     */
    String code() { return prefs.getString("displayCode", ""); }

    String description() {
        JSONObject item = token;
        String features = "\nДоступны настройки, Wi-Fi, диагностика и обновления.";
        if (item == null) {
            // Hours are rounded up, with a minimum of 1. For example, 3601 s remaining gives
            // (3601+3599)/3600 = 2 h, and 0 s still shows 1 h.
            return (localAllowed() ? "Локальный тест · осталось "
                    + Math.max(1, (localRemaining() + 3599) / 3600)
                    + " ч\n" : "") + message + "\n" + code() + (allowed() ? "" : features);
        }
        String plan = item.optString("plan");
        // Any plan outside the three names, including "none", shows as not activated.
        String label = plan.equals("trial") ? "Тестовый период"
                : plan.equals("annual") ? "Годовая лицензия"
                : plan.equals("lifetime") ? "Бессрочная лицензия" : "Не активирована";
        long expires = item.optLong("expiresAt", 0);
        String text = code() + "\n"
                + label + " · " + (allowed()
                ? "Действует" : "Недоступна или срок закончился");
        if (expires > 0) {
            // expiresAt is in seconds, so it is scaled to milliseconds for Date.
            text += "\nДо: " + DateFormat.getDateTimeInstance()
                    .format(new Date(expires * 1000L));
        }
        if (plan.equals("trial") && allowed()) {
            // Same round-up: 7200 s left gives 2 h, and 7201 s left gives 3 h.
            text += "\nОсталось: "
                    + Math.max(1, (expires - effectiveNow() + 3599) / 3600) + " ч";
        }
        return text + "\n\n" + message + (allowed() ? "" : features);
    }

    /**
     * Synchronized so the clock fields read by effectiveNow stay consistent. A missing expiresAt
     * is passed to LicensePolicy as 0.
     */
    synchronized boolean allowed() {
        JSONObject item = token;
        return item == null ? localAllowed()
                : LicensePolicy.allowed(item.optString("enforcement"), item.optString("plan"),
                item.optString("state"), item.optLong("expiresAt", 0), effectiveNow(), clockRolledBack());
    }

    /**
     * Capped at one minute. A claim expiring in 30 s gives 30000, a claim without expiresAt gives
     * 60000, and a local trial with 10 s left gives 10000.
     */
    synchronized long validForMs() {
        if (!allowed()) return 0;
        JSONObject item = token;
        if (item == null) return Math.min(60000L, localRemaining() * 1000L);
        long expires = item.optLong("expiresAt", 0);
        return expires != 0 ? Math.max(0, Math.min(60000L, (expires - effectiveNow()) * 1000L)) : 60000L;
    }

    private int boot() {
        // Reads the global boot counter, returning -1 when it is absent.
        return Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
    }

    private boolean sameBoot() {
        // The -2 default means a missing stored boot never matches, and the -1 check keeps an
        // unreadable counter from counting as the same boot.
        return boot() != -1 && boot() == prefs.getInt("boot", -2);
    }

    private boolean clockRolledBack() {
        // The rollback check compares wall time against highWater, falling back to the last
        // issuedAt when no highWater was written.
        return LicenseClock.rolledBack(System.currentTimeMillis() / 1000,
                prefs.getLong("highWater", prefs.getLong("issued", 0)), sameBoot());
    }

    private synchronized long sinceAnchor() {
        // Measures seconds since the last anchor via OfflineTrial.delta, telling it whether the
        // device is still on the anchored boot. A negative anchorBoot never counts as the same
        // boot.
        return OfflineTrial.delta(System.currentTimeMillis() / 1000,
                SystemClock.elapsedRealtime(), anchorWall, anchorElapsed,
                anchorBoot >= 0 && anchorBoot == boot());
    }

    /**
     * Reads the clock without moving the anchor, so calling it repeatedly adds nothing.
     */
    private synchronized long effectiveNow() { return clockEpoch + sinceAnchor(); }
    private synchronized long localElapsed() { return OfflineTrial.used(localUsed, sinceAnchor()); }
    private synchronized long localRemaining() { return Math.max(0, 604800 - localElapsed()); }

    private boolean localAllowed() {
        // Passes whether the server was ever involved: serverSeen, a stored envelope, or a
        // positive revision each count.
        return ready && OfflineTrial.allowed(localStarted,
                prefs.getBoolean("serverSeen", false) || prefs.contains("envelope")
                || prefs.getLong("revision", 0) > 0, prefs.getBoolean("localRecovery", false),
                localElapsed());
    }

    /**
     * Folds time since the anchor into clockEpoch and localUsed, then re-anchors. It does nothing
     * before load finishes.
     */
    private synchronized void checkpoint() {
        if (!ready) return;
        long delta = sinceAnchor();
        clockEpoch += delta;
        localUsed = OfflineTrial.used(localUsed, delta);
        long elapsed = SystemClock.elapsedRealtime();
        // On the same boot, the elapsed anchor advances by exactly delta seconds. If the anchor is
        // 10000, elapsed reads 25500 and delta is 15, the anchor becomes 25000 and the 500 ms
        // remainder counts in the next measurement.
        if (anchorBoot >= 0 && anchorBoot == boot() && elapsed >= anchorElapsed) {
            elapsed = anchorElapsed + delta * 1000;
        }
        anchorElapsed = elapsed;
        anchorWall = System.currentTimeMillis() / 1000;
        anchorBoot = boot();
        // Persist at most once per minute of trusted time.
        if (persistedEpoch >= 0 && clockEpoch - persistedEpoch < 60) return;
        persistedEpoch = clockEpoch;
        // Written asynchronously with apply. highWater only ever rises here.
        prefs.edit().putLong("offlineUsed", localUsed).putLong("clockEpoch", clockEpoch)
                .putLong("clockWall", anchorWall).putLong("clockElapsed", anchorElapsed)
                .putInt("clockBoot", anchorBoot)
                .putLong("highWater", Math.max(prefs.getLong("highWater", 0), clockEpoch))
                .apply();
    }

    private void load() {
        try {
            long wall = System.currentTimeMillis() / 1000;
            long elapsed = SystemClock.elapsedRealtime();
            int currentBoot = boot();
            // Time passed since the stored anchor is counted only when a stored clock exists. The
            // -2 default stops a missing clockBoot from matching.
            long delta = prefs.contains("clockEpoch") ? OfflineTrial.delta(wall, elapsed,
                    prefs.getLong("clockWall", wall), prefs.getLong("clockElapsed", elapsed),
                    currentBoot >= 0
                    && currentBoot == prefs.getInt("clockBoot", -2)) : 0;
            // With no stored clock, LicenseClock.now derives one from the last issue time, the
            // highWater and the recorded elapsed reading.
            clockEpoch = prefs.contains("clockEpoch") ? prefs.getLong("clockEpoch", wall) + delta
                    : LicenseClock.now(prefs.getLong("issued", 0), prefs.getLong("highWater", 0),
                    wall, elapsed, prefs.getLong("elapsed", 0), sameBoot());
            // Time that passed while the app was not running is charged to the local trial through
            // OfflineTrial.used.
            localUsed = OfflineTrial.used(prefs.getLong("offlineUsed", 0), delta);
            anchorWall = wall;
            anchorElapsed = elapsed;
            anchorBoot = currentBoot;
            String envelope = prefs.getString("envelope", "");
            // A device that has never talked to the server starts the local trial on first launch.
            boolean firstLaunch = envelope.isEmpty() && prefs.getLong("revision", 0) == 0
                    && !prefs.getBoolean("serverSeen", false);
            // Once offlineStarted has been written true, later loads keep it true whatever
            // firstLaunch says.
            localStarted = prefs.getBoolean("offlineStarted", false) || firstLaunch;
            // Synchronous commit. If the trial start cannot be stored, localStarted is reset and
            // the catch shows the failure message.
            if (!prefs.edit().putBoolean("offlineStarted", localStarted)
                    .putLong("offlineUsed", localUsed).putLong("clockEpoch", clockEpoch)
                    .putLong("clockWall", wall).putLong("clockElapsed", elapsed)
                    .putInt("clockBoot", currentBoot)
                    .commit()) {
                localStarted = false;
                throw new IOException("Не удалось сохранить начало теста");
            }
            // With no stored envelope, token stays null and only the message differs between a
            // first launch and a lost license.
            if (envelope.isEmpty()) {
                message = firstLaunch
                        ? "7 дней с первого запуска. Подключение к серверу не начинает тест заново."
                        : "Нужно восстановить сохранённую лицензию через интернет.";
                return;
            }
            // Passes false, so the recovery policy decides without permission to regenerate the
            // key. Regeneration happens only in request.
            KeyStore store = keys(false);
            // The stored envelope is re-verified on each start against the current fingerprint and
            // key hash. Any mismatch leaves token null, and the catch reports it.
            token = verify(new JSONObject(envelope), fingerprint(),
                    digest(certificatePublicKey(store).getEncoded()));
            message = "Сохранённая подписанная лицензия. Интернет нужен для продления или получения изменений.";
        } catch (Exception e) {
            message = "Нужно подтвердить лицензию через интернет. " + e.getMessage();
        } finally {
            // Set in finally, so a failed load still unblocks ticks, requests and the local-trial
            // check.
            ready = true;
            notifyListeners();
        }
    }

    void request() {
        // Returns immediately when an exchange is already running. Otherwise the flag stays set
        // until the network task finishes.
        if (!busy.compareAndSet(false, true)) return;
        network.execute(() -> {
            try {
                // A call made before load finishes fails into the retry path below instead of
                // sending stale state.
                if (!ready) throw new IOException("Лицензия ещё загружается");
                // Passes true, allowing a damaged key entry to be regenerated before signing.
                KeyStore store = keys(true);
                byte[] publicKey = certificatePublicKey(store).getEncoded();
                String deviceHash = fingerprint(), keyHash = digest(publicKey);
                JSONObject request = new JSONObject().put("deviceHash", deviceHash).put("publicKey",
                        Base64.getEncoder().encodeToString(publicKey)).put("action", "auto")
                        .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("version", "3.33-optimization / 148");
                // Local trial usage is reported only until the first successful server contact.
                if (localStarted && !prefs.getBoolean("serverSeen", false)) {
                    request.put("trialElapsedSeconds", localElapsed());
                }
                JSONObject challenge = post("challenge", request);
                String challengeId = challenge.getString("challengeId");
                String nonce = challenge.getString("nonce");
                // Rejects replies whose ids are not lowercase hex of lengths 48 and 64, or whose
                // action does not echo "auto".
                if (!challengeId.matches("[a-f0-9]{48}")
                        || !nonce.matches("[a-f0-9]{64}")
                        || !"auto".equals(challenge.getString("action"))) {
                    throw new IOException("Неверный ответ сервера");
                }
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign((PrivateKey) store.getKey(ALIAS, null));
                // The signed text is "RA1", challengeId, nonce and "auto" joined by newlines,
                // encoded as UTF-8.
                signer.update(("RA1\n" + challengeId + "\n" + nonce + "\nauto")
                        .getBytes(StandardCharsets.UTF_8));
                JSONObject response = post("complete", new JSONObject().put("challengeId", challengeId)
                        .put("signature", Base64.getEncoder().encodeToString(signer.sign())));
                // Verified against the hashes computed before sending, so a reply bound to another
                // device or key is rejected.
                JSONObject next = verify(response, deviceHash, keyHash);
                // Holding the monitor makes the clock reset and token swap atomic with respect to
                // allowed and checkpoint.
                synchronized (LicenseManager.this) {
                    long issued = next.getLong("issuedAt");
                    long elapsed = SystemClock.elapsedRealtime();
                    long wall = System.currentTimeMillis() / 1000;
                    int currentBoot = boot();
                    // Committed before memory changes, so a failed write leaves the old token and
                    // clock in place. It also resets highWater to issuedAt, clears localRecovery,
                    // and schedules the next check one day after issue.
                    if (!prefs.edit()
                            .putString("envelope", response.toString())
                            .putString("displayCode", next.getString("deviceId"))
                            .putLong("revision", next.getLong("revision"))
                            .putLong("issued", next.getLong("issuedAt"))
                            .putLong("highWater", issued)
                            .putLong("elapsed", elapsed).putInt("boot", currentBoot)
                            .putBoolean("serverSeen", true).putBoolean("localRecovery", false)
                            .putLong("clockEpoch", issued)
                            .putLong("clockWall", wall)
                            .putLong("clockElapsed", elapsed)
                            .putInt("clockBoot", currentBoot).putLong("nextCheckEpoch",
                            issued + 86400)
                            .commit()) {
                        throw new IOException("Не удалось сохранить лицензию");
                    }
                    // The trusted clock restarts at the server's issue time, anchored to the
                    // readings just stored.
                    clockEpoch = issued;
                    anchorElapsed = elapsed;
                    anchorWall = wall;
                    anchorBoot = currentBoot;
                    token = next;
                    message = "Проверено сервером. Лицензия сохранена для работы без интернета.";
                }
                retryMs = 60000;
                // On success the backoff resets and the next exchange is due one day later.
                nextAttempt = SystemClock.elapsedRealtime() + 86_400_000L;
            } catch (Exception e) {
                message = "Нет подтверждения сервера: " + e.getMessage() + "\n"
                        + (allowed() ? "Доступ сохранён до окончания действующего срока."
                        : "Для продления или восстановления нужна связь с сервером.");
                // Uses the current delay, then doubles it for the next failure.
                nextAttempt = SystemClock.elapsedRealtime() + retryMs;
                retryMs = Math.min(900_000L, retryMs * 2);
                // Persists the retry deadline in trusted seconds, at least 1 s ahead, so a restart
                // keeps the backoff. For example, a 120000 ms wait stores effectiveNow + 120.
                if (ready) prefs.edit().putLong("nextCheckEpoch", effectiveNow()
                        + Math.max(1, (nextAttempt - SystemClock.elapsedRealtime()) / 1000))
                        .apply();
            } finally {
                busy.set(false);
                // Updated here so the next periodic tick does not notify again for the same
                // change.
                lastAllowed = allowed();
                notifyListeners();
            }
        });
    }

    /**
     * Requires a 16-character hex ANDROID_ID and throws otherwise. It hashes the package name and
     * the lowercased id under a fixed prefix.
     */
    private String fingerprint() throws Exception {
        String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (id == null || !id.matches("[0-9a-fA-F]{16}") || id.equals("0000000000000000")) {
            throw new IOException("Не удалось прочитать идентификатор ГУ. Регистрация не выполнена.");
        }
        return digest(("road-assistant:v1:" + context.getPackageName() + ":"
                + id.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }

    private KeyStore keys(boolean repairUnusable) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        boolean exists = store.containsAlias(ALIAS), usable = false, isPrivate = false;
        // A failure while probing the entry leaves usable and isPrivate false, and
        // LicenseKeyRecoveryPolicy decides what to do.
        if (exists) try {
            usable = store.getCertificate(ALIAS) != null
                    && store.getCertificate(ALIAS).getPublicKey() != null;
            isPrivate = store.getKey(ALIAS, null) instanceof PrivateKey;
        } catch (GeneralSecurityException ignored) { }
        LicenseKeyRecoveryPolicy.Action action =
                LicenseKeyRecoveryPolicy.action(exists, usable, isPrivate, repairUnusable);
        // Deletes any old entry and generates a 2048-bit RSA key for SHA-256 PKCS#1 signing. It
        // then reloads and requires the policy to answer USE for the new entry.
        if (action == LicenseKeyRecoveryPolicy.Action.RECREATE) {
            if (exists) store.deleteEntry(ALIAS);
            KeyPairGenerator pair = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            pair.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            pair.generateKeyPair();
            store.load(null);
            if (LicenseKeyRecoveryPolicy.action(store.containsAlias(ALIAS),
                    store.getCertificate(ALIAS) != null
                            && store.getCertificate(ALIAS).getPublicKey() != null,
                    store.getKey(ALIAS, null) instanceof PrivateKey, false)
                    != LicenseKeyRecoveryPolicy.Action.USE) {
                throw new IOException("Не удалось создать ключ установки.");
            }
        }
        // Only this action throws. Any other action returns the store as it is.
        if (action == LicenseKeyRecoveryPolicy.Action.REPORT_UNAVAILABLE) {
            throw new IOException("Ключ установки повреждён. Нажмите "
                    + "«Проверить лицензию» для безопасного восстановления.");
        }
        return store;
    }

    private PublicKey certificatePublicKey(KeyStore store) throws Exception {
        Certificate certificate = store.getCertificate(ALIAS);
        // A missing certificate or certificate key is reported with the same repair hint as keys
        // uses.
        if (certificate == null || certificate.getPublicKey() == null) {
            throw new IOException("Ключ установки повреждён. Нажмите "
                    + "«Проверить лицензию» для безопасного восстановления.");
        }
        return certificate.getPublicKey();
    }

    private JSONObject verify(JSONObject envelope, String deviceHash, String keyHash) throws Exception {
        // LicenseTrust.verify checks the signature and returns the payload bytes, which are parsed
        // as the claim.
        String decoded = new String(LicenseTrust.verify(envelope.getString("payload"),
                envelope.getString("signature")), StandardCharsets.UTF_8);
        JSONObject claim = new JSONObject(decoded);
        // The claim must not be older than stored state. If revision 5 is stored, a claim with 4
        // fails and one with 5 passes. If nothing is stored, revision must still be at least 1.
        if (claim.getInt("schemaVersion") != 1
                || !"road-assistant".equals(claim.getString("product"))
                || !"features-v1".equals(claim.getString("enforcement"))
                || !deviceHash.equals(claim.getString("deviceHash"))
                || !keyHash.equals(claim.getString("keyHash"))
                || !claim.getString("deviceId").matches("RA-[A-F0-9]{12}")
                || claim.getLong("revision") < Math.max(1, prefs.getLong("revision", 0))
                || claim.getLong("issuedAt") < prefs.getLong("issued", 0)) {
            throw new SecurityException("Лицензия не соответствует устройству или устарела");
        }
        String plan = claim.getString("plan"), state = claim.getString("state");
        if (!Arrays.asList("none", "trial", "annual", "lifetime").contains(plan)
                || !Arrays.asList("active", "inactive", "expired", "revoked").contains(state)) {
            throw new SecurityException("Неизвестный тип лицензии");
        }
        // Trial and annual plans need a positive expiresAt, while none and lifetime plans must
        // have a null one.
        if ((plan.equals("trial") || plan.equals("annual"))
                && (claim.isNull("expiresAt") || claim.getLong("expiresAt") <= 0)) {
            throw new SecurityException("Не задан срок лицензии");
        }
        if ((plan.equals("none") || plan.equals("lifetime")) && !claim.isNull("expiresAt")) {
            throw new SecurityException("Неверный срок лицензии");
        }
        return claim;
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(URL + path).openConnection();
        // Redirects are not followed, so a 3xx response takes the error path below.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(15000);
        http.setReadTimeout(15000);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is declared up front, so the request is streamed without chunking.
            http.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream stream = http.getOutputStream()) { stream.write(bytes); }
            int code = http.getResponseCode();
            // Non-200 replies still have their error body parsed. If no body stream is available,
            // the error carries only the status code.
            try (InputStream stream = code == 200 ? http.getInputStream() : http.getErrorStream()) {
                if (stream == null) throw new IOException("Сервер ответил HTTP " + code);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    // Responses over 32768 bytes are rejected before their bytes are kept.
                    if (raw.size() + read > 32768) throw new IOException("Слишком большой ответ");
                    raw.write(buffer, 0, read);
                }
                JSONObject response = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
                if (code != 200) {
                    String recovery = response.optString("recoveryCode", "");
                    // A well-formed recovery code replaces the display code and sets
                    // localRecovery. It is committed synchronously before the error is thrown.
                    if (recovery.matches("REC-[A-F0-9]{12}")) prefs.edit()
                            .putString("displayCode", recovery).putBoolean("localRecovery", true).commit();
                    throw new IOException(response.optString("error", "HTTP " + code)
                            + (recovery.isEmpty() ? "" : "\nКод восстановления: " + recovery));
                }
                return response;
            }
        } finally { http.disconnect(); }
    }

    /**
     * Returns the SHA-256 of value as text via UpdateTrust.hex. It is used for both the device
     * fingerprint and the key hash.
     */
    private static String digest(byte[] value) throws Exception {
        return UpdateTrust.hex(MessageDigest.getInstance("SHA-256").digest(value));
    }
}
