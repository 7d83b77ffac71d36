/*
 * Tests WifiRetryPolicy: the spacing that shouldAttempt enforces after each recorded attempt, and
 * the static helpers that quote or unquote a network name and validate a pre-shared key.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WifiRetryPolicyTest {
    @Test
    public void backoffIs15Then30Then60AndResetsWhenConnected() {
        // Waits traced from the calls: 15000 after the first attempt, 30000 after the second
        // (44999 is refused), then 60000, and 60000 again as a cap (164999 is refused, 165000 is
        // allowed).
        WifiRetryPolicy policy = new WifiRetryPolicy();
        assertTrue(policy.shouldAttempt(0, true, true, false, false, false));
        policy.attempted(0);
        assertFalse(policy.shouldAttempt(14_999, true, true, false, false, false));
        assertTrue(policy.shouldAttempt(15_000, true, true, false, false, false));
        policy.attempted(15_000);
        assertFalse(policy.shouldAttempt(44_999, true, true, false, false, false));
        policy.attempted(45_000);
        policy.attempted(105_000);
        assertFalse(policy.shouldAttempt(164_999, true, true, false, false, false));
        assertTrue(policy.shouldAttempt(165_000, true, true, false, false, false));
        // A call with the third argument true refuses and resets the backoff, so after the attempt
        // at 165000 the next try is allowed at 180000, only 15000 later.
        assertFalse(policy.shouldAttempt(165_000, true, true, true, false, false));
        assertTrue(policy.shouldAttempt(165_000, true, true, false, false, false));
        policy.attempted(165_000);
        assertTrue(policy.shouldAttempt(180_000, true, true, false, false, false));
        // Passing the second argument false, or the fourth or fifth true, also refuses at a time
        // that would otherwise be allowed.
        assertFalse(policy.shouldAttempt(180_000, true, false, false, false, false));
        assertFalse(policy.shouldAttempt(180_000, true, true, false, true, false));
        assertFalse(policy.shouldAttempt(180_000, true, true, false, false, true));
    }

    @Test
    public void quoteEscapesBackslashesFirst() {
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled. unquote strips one surrounding pair, returns a lone quote unchanged and maps
        // null to "".
        assertEquals("\"a\\\"b\"", WifiRetryPolicy.quote("a\"b"));
        assertEquals("\"a\\\\b\"", WifiRetryPolicy.quote("a\\b"));
        assertEquals("Car", WifiRetryPolicy.unquote("\"Car\""));
        assertEquals("\"", WifiRetryPolicy.unquote("\""));
        assertEquals("", WifiRetryPolicy.unquote(null));
    }

    @Test
    public void pskIs8To63PrintableOr64Hex() {
        // 8 to 63 characters are accepted. 64 characters must all be hex, so 64 g's are refused
        // and "af" repeated is accepted. Cyrillic text is refused, and null throws rather than
        // returning false.
        assertFalse(WifiRetryPolicy.validPsk("1234567"));
        assertTrue(WifiRetryPolicy.validPsk("12345678"));
        assertTrue(WifiRetryPolicy.validPsk("a".repeat(63)));
        assertFalse(WifiRetryPolicy.validPsk("a".repeat(64).replace('a', 'g')));
        assertTrue(WifiRetryPolicy.validPsk("aB".repeat(32).replace('B', 'f')));
        assertFalse(WifiRetryPolicy.validPsk("пароль12345"));
        assertThrows(NullPointerException.class, () -> WifiRetryPolicy.validPsk(null));
    }
}
