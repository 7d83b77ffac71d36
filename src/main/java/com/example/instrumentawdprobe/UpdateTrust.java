/*
 * Checks a base64 payload against a detached RSA signature using a built-in public key, and maps
 * component names to an allowlist and a fixed hex string. verify decodes the payload, limits its
 * size, then verifies it with SHA256withRSA, and returns the decoded bytes only when the signature
 * matches. signer calls allowed first, so unknown components throw before any value is chosen. hex
 * writes bytes in the same lowercase, two-characters-per-byte form as signer's strings.
 */
package com.example.instrumentawdprobe;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

final class UpdateTrust {
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo; every verify call decodes and parses it again.
     */
    static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA21uRXfeSlTsZP5jo0HMVY5dMlIxliXuzvW/m4CZtBJgSuSOHnnp5Vy4OGbSKlZGKvQhEfOLyRHsRv202n+LTxx6/94i+hxwkITO9mY/HZ+1Yo4HRQe1vCO0AdBwXWrMEDyRzE9ohmWHjRZa5qaIVb0WPRYt4OWSEoLqFDUezq5OwjVERWtoGTvTN02KRC2oyyPf61RaJz+g98eFhE5tjpJDb1Ghx6R/XhYXh5mZ5hgKQsxDZjYjdDtLmAYfZa3L6egrW4KGQfR2ubkgRnWOqZFIHkKZYLwFdtYI0j+7qx2slviEzri/WxZkLvymB+ENInviZcXkL9Ka19BjtmfPKUmAwkSJT+t+YnsGaUK7sbm5CDtd4xDJ/OMj8rJmibWAMG7bRG7u8QGraliNChP3rf4opRAd8X/vepxzfbGmgaFMayPBm1E9LYI+5An55u6BOmL4v//mN6eSwAgIj3j8t9LCvh1hPKaWzu1DLv5w6coz98PqZRzvIw47fjGy8/lHnAgMBAAE=";

    static byte[] verify(String payload, String signature) throws Exception {
        byte[] json = Base64.getDecoder().decode(payload);
        // The size check runs on the decoded bytes, before any signature work; 131072 bytes is 128
        // KiB, and a payload of exactly that length passes. Invalid base64 in any input makes
        // decode throw IllegalArgumentException.
        if (json.length > 131072) throw new SecurityException("Каталог слишком велик");
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
        check.update(json);
        if (!check.verify(Base64.getDecoder().decode(signature))) {
            throw new SecurityException("Подпись каталога не подтверждена");
        }
        // The returned bytes are exactly the bytes that were verified.
        return json;
    }

    static boolean allowed(String component) {
        return component.equals("com.example.instrumentawdprobe")
                || component.equals("com.telenav.app.arp")
                || component.equals("ru.exeed.yandexmediabridge")
                || component.equals("com.example.exeedambientbridge")
                || component.equals("ru.yandex.yandexnavi")
                || optional(component);
    }

    /**
     * Names the one component that allowed accepts beyond its fixed list; signer gives it its own
     * value.
     */
    static boolean optional(String component) {
        return "ru.yandex.music".equals(component);
    }

    static String signer(String component) {
        if (!allowed(component)) throw new SecurityException("Неизвестный компонент");
        if (optional(component)) return "071a6a1b65012c579849ca702a22a3a4405237a89e1bc84e87a04afa146159d2";
        // Two named components share the second value, and every other allowed component gets the
        // third.
        return component.equals("com.telenav.app.arp") || component.equals("ru.exeed.yandexmediabridge")
                ? "bf40e3de4fa2b9e2cac99b77fc8f2c0444c2b1b22462df0a856a5c454215b28e"
                : "ccd738875f61fc7a2b2279eeea6d5a3e151ceb24b2149b732aa2f4adaecda92a";
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // item & 0xFF turns a negative byte such as -1 into 255, so it prints "ff" rather than a
        // sign-extended value, and each byte yields exactly two characters.
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
        return out.toString();
    }
}
