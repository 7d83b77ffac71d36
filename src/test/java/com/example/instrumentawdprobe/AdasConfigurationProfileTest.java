/*
 * Checks the text form of a saved configuration profile: encode writes hex ids in ascending order
 * as id=value pairs joined by semicolons and skips null values, decode drops malformed pieces and
 * keeps the first of duplicates, and compare checks saved values against the readable current
 * ones.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AdasConfigurationProfileTest {
    @Test
    public void encodeSortsIdsAndDecodeRoundTripsNegativeIds() {
        Map<Integer, Integer> values = new HashMap<>();
        values.put(0x11, 3);
        values.put(0x2, -1);
        values.put(0x5, null);
        // 0x2 sorts before 0x11 and prints as "2", 0x11 as "11"; the null value for 0x5 is left
        // out.
        assertEquals("2=-1;11=3", AdasConfigurationProfile.encode(values));
        values.remove(0x5);
        values.put(-1, 7);
        // Id -1 must survive encode followed by decode unchanged.
        assertEquals(values, AdasConfigurationProfile.decode(AdasConfigurationProfile.encode(values)));
    }

    @Test
    public void decodeDropsMalformedEntriesAndKeepsFirstDuplicate() {
        Map<Integer, Integer> decoded = AdasConfigurationProfile.decode(
                "a=1;=2;b;c=1=2;zz=3;d=x;a=9;;e=4;");
        Map<Integer, Integer> expected = new HashMap<>();
        expected.put(0xa, 1);
        expected.put(0xe, 4);
        assertEquals(expected, decoded);
        assertTrue(AdasConfigurationProfile.decode(null).isEmpty());
    }

    @Test
    public void compareReportsDifferentAndUnavailableButIgnoresExtras() {
        Map<Integer, Integer> current = new HashMap<>();
        current.put(0xa, 1);
        current.put(0xb, 5);
        current.put(0xc, 9);
        AdasConfigurationProfile.Comparison match = AdasConfigurationProfile.compare("a=1;b=5", current);
        assertTrue(match.matches());
        // savedCount counts the saved entries, while readableCount counts the whole current map,
        // including the extra 0xc.
        assertEquals(2, match.savedCount);
        assertEquals(3, match.readableCount);
        AdasConfigurationProfile.Comparison mismatch = AdasConfigurationProfile.compare("a=2;d=1", current);
        assertFalse(mismatch.matches());
        assertEquals(1, mismatch.differences.size());
        assertEquals(0xa, mismatch.differences.get(0).propertyId);
        assertEquals(2, mismatch.differences.get(0).expected);
        assertEquals(1, mismatch.differences.get(0).actual);
        // 0xd is saved but absent from current, so it is listed as unavailable rather than as a
        // difference.
        assertEquals(java.util.List.of(0xd), mismatch.unavailable);
    }
}
