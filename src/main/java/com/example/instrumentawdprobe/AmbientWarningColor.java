/*
 * Converts between stored color codes and list positions 0 to 2 in NAMES order, with any unknown
 * code treated as RED, so selection(5) is 0 and code(7) is RED.
 */
package com.example.instrumentawdprobe;

/** Maps the ambient warning color between stored codes and list selections. */
final class AmbientWarningColor {
    static final String PREFERENCE = "camera_ambient_color";
    static final int RED = 1;
    static final int ORANGE = 9;
    static final int YELLOW = 12;
    static final String[] NAMES = {"Красный", "Оранжевый", "Жёлтый"};

    static int selection(int code) {
        switch (normalize(code)) {
            case ORANGE: return 1;
            case YELLOW: return 2;
            default: return 0;
        }
    }

    static int code(int selection) {
        switch (selection) {
            case 1: return ORANGE;
            case 2: return YELLOW;
            default: return RED;
        }
    }

    /**
     * Only the three known codes pass through unchanged.
     */
    static int normalize(int code) {
        return code == ORANGE || code == YELLOW ? code : RED;
    }
}
