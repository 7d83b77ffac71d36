/*
 * Checks that a Base64 license payload carries a valid SHA256withRSA signature from the embedded
 * RSA public key, and returns the decoded payload bytes. Any failure surfaces as an exception and
 * never as a null or empty result.
 */
package com.example.instrumentawdprobe;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Встроенный открытый ключ проверки подписи лицензии. */
final class LicenseTrust {
    /**
     * Base64 text of an X.509-encoded RSA public key, decoded and parsed on every verified call.
     */
    private static final String PRIMARY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAuz8nuBsWA/clSI0pOP/nDU+TWUx0jf4Mf5CcWxKW/xPyktm8FAoEpWw1DlnooHSyVmWPkJLpoYkFxskb/NcEXjZBTmDan48a+MdNRLgGJc8xNgEOViHZfGllzQeF5TsnxXLIJ5aR8GaSnXLeIhrCE1R/hBXC5T6sc+UcbjyhI1Znxv8w1cvtW/skoQZrzLBvJQvgswj+rmpoqjFySVzMAFdT0SlAO4dUTOGIN9ksDwYVG2UbK7JxwK3A7DsKAs9ZmX0geg5/lWCbIWKtx3M4LSB1cTnVNtGK4p2eHLAKi9/SDzX1Tfn0aWqRoQGsE9JNDWbpcnypINabK3HVxwSl8SBJ23tWWJwwa9AqEozqAVN77mNaY4P1B9Y3RNRtBITG0Dgvn5gPCRVTI/C8kWFMtHVricP3XPF1HRuRSeVbp6xWEVS6kwDFi4rpijoW999H662mkgi6jT/X7fEhSkWocu29Xg98BfOlrAoKzBYxBZynrCkoFZQrp5PDqZTFZOT/AgMBAAE=";
    static byte[] verify(String payload, String signatureValue) throws Exception {
        // Lengths are counted in Base64 characters and checked before any decoding, so 16000
        // characters give at most 12000 payload bytes.
        if (payload.length() > 16_000 || signatureValue.length() > 1024)
            throw new SecurityException("Слишком большой ответ лицензирования");
        // The signature covers the decoded bytes, not the Base64 text. Malformed Base64 throws
        // IllegalArgumentException instead of SecurityException.
        byte[] payloadBytes = Base64.getDecoder().decode(payload);
        if (!verified(payloadBytes, signatureValue, PRIMARY))
            throw new SecurityException("Подпись лицензии не прошла проверку");
        return payloadBytes;
    }
    private static boolean verified(byte[] payload, String signature, String key) throws Exception {
        // A fresh Signature instance is created on each call, so concurrent calls share no
        // verifier state.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        verifier.update(payload);
        return verifier.verify(Base64.getDecoder().decode(signature));
    }
}
