package com.example.instrumentawdprobe;

final class UpdateEligibility {
    /**
     * Without a signer, an update is offered only to a fresh install on an
     * optional channel; otherwise the offered build must be newer and come
     * from the channel's signer.
     */
    static boolean canOffer(String channel, long installedRevision,
                            String offeredSigner, long offeredBuild) {
        // Disallowed channels and builds of zero or less are never offered.
        if (!UpdateTrust.allowed(channel) || offeredBuild <= 0) return false;
        if (offeredSigner == null)
            return installedRevision == 0 && UpdateTrust.optional(channel);
        // An equal build is not offered again, and a null channel signer never matches.
        return installedRevision < offeredBuild
                && offeredSigner.equals(UpdateTrust.signer(channel));
    }
}
