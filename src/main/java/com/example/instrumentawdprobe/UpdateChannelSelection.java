/*
 * Holds the beta or stable choice and a revision that grows on each real change, so current tells
 * whether a saved revision is still the latest.
 */
package com.example.instrumentawdprobe;

final class UpdateChannelSelection {
    private boolean beta;
    private long revision;

    boolean beta() { return beta; }
    String name() { return beta ? "beta" : "stable"; }
    long revision() { return revision; }
    boolean current(long value) { return value == revision; }

    void select(boolean wantBeta) {
        // Choosing the channel already selected keeps the revision unchanged.
        if (wantBeta == beta) return;
        beta = wantBeta;
        revision++;
    }
}
