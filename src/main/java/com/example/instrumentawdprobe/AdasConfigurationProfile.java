/*
 * Serializes a map of integer property ids to integer values as semicolon-separated
 * "hexid=decimal" pairs sorted by id, and parses that text back leniently. compare decodes a
 * stored string and checks it against freshly read values, so any entry that decode skips never
 * takes part in a comparison. The result is a Comparison holding both counts plus unmodifiable
 * lists of mismatched values and of saved ids missing from the current map.
 */
package com.example.instrumentawdprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Encodes, decodes and compares saved ADAS property values. */
final class AdasConfigurationProfile {
    private AdasConfigurationProfile() {}

    /**
     * Sorting the ids makes the text independent of map iteration order, for example {0x20=5,
     * 0x3=-1} always becomes "3=-1;20=5".
     */
    static String encode(Map<Integer, Integer> values) {
        List<Integer> ids = new ArrayList<>(values.keySet());
        Collections.sort(ids);
        StringBuilder result = new StringBuilder();
        for (Integer id : ids) {
            Integer value = values.get(id);
            // Entries whose value is null are dropped rather than written as "null", which decode
            // could not parse.
            if (id == null || value == null) continue;
            if (result.length() > 0) result.append(';');
            result.append(Integer.toHexString(id)).append('=').append(value.intValue());
        }
        return result.toString();
    }

    static Map<Integer, Integer> decode(String serialized) {
        Map<Integer, Integer> values = new LinkedHashMap<>();
        if (serialized == null || serialized.length() == 0) return values;
        // The -1 limit keeps empty fields such as the one after a trailing ';'; they hold no '='
        // and are skipped below.
        for (String entry : serialized.split(";", -1)) {
            int separator = entry.indexOf('=');
            // Rejects an entry with no '=', with an empty id before it, or with more than one '='.
            if (separator <= 0 || separator != entry.lastIndexOf('=')) continue;
            try {
                // Parsing as long before the cast lets the unsigned hex from Integer.toHexString
                // round-trip, so "ffffffff" decodes back to -1.
                int id = (int) Long.parseLong(entry.substring(0, separator), 16);
                int value = Integer.parseInt(entry.substring(separator + 1));
                // When an id repeats, the first occurrence wins, and LinkedHashMap keeps text
                // order for later iteration.
                if (!values.containsKey(id)) values.put(id, value);
            } catch (NumberFormatException ignored) {
                // A malformed field invalidates only that entry, never the whole profile.
            }
        }
        return values;
    }

    /**
     * Only saved ids are checked: an id absent from current is reported as unavailable, while
     * extra ids in current only raise readableCount.
     */
    static Comparison compare(String stored, Map<Integer, Integer> current) {
        Map<Integer, Integer> required = decode(stored);
        List<Difference> different = new ArrayList<>();
        List<Integer> unavailable = new ArrayList<>();
        for (Map.Entry<Integer, Integer> item : required.entrySet()) {
            Integer currentValue = current.get(item.getKey());
            if (currentValue == null) unavailable.add(item.getKey());
            else if (currentValue.intValue() != item.getValue().intValue()) {
                different.add(new Difference(item.getKey(), item.getValue(), currentValue));
            }
        }
        // savedCount is the number of decoded entries, so malformed or duplicate fields in the
        // stored text are not counted.
        return new Comparison(required.size(), current.size(), different, unavailable);
    }

    static final class Difference {
        final int propertyId;
        final int expected;
        final int actual;

        Difference(int propertyId, int expected, int actual) {
            this.propertyId = propertyId;
            this.expected = expected;
            this.actual = actual;
        }
    }

    static final class Comparison {
        final int savedCount;
        final int readableCount;
        final List<Difference> differences;
        final List<Integer> unavailable;

        Comparison(int savedCount, int readableCount, List<Difference> differences, List<Integer> unavailable) {
            this.savedCount = savedCount;
            this.readableCount = readableCount;
            this.differences = Collections.unmodifiableList(differences);
            this.unavailable = Collections.unmodifiableList(unavailable);
        }

        /**
         * True only when every saved id was readable and carried the saved value.
         */
        boolean matches() {
            return differences.isEmpty() && unavailable.isEmpty();
        }
    }
}
