package com.example.instrumentawdprobe;

final class UpdateEligibility {
    /**
     * Without an installed signer, an update is offered only as a fresh
     * install of an optional package; otherwise the offered version must be
     * newer and the installed copy must carry the expected signer.
     */
    static boolean canOffer(String packageName, long installedVersion,
                            String installedSigner, long offeredVersion) {
        // Unknown packages and versions of zero or less are never offered.
        if (!UpdateTrust.allowed(packageName) || offeredVersion <= 0) return false;
        if (installedSigner == null)
            return installedVersion == 0 && UpdateTrust.optional(packageName);
        // An equal version is not offered again, and a null expected signer never matches.
        return installedVersion < offeredVersion
                && installedSigner.equals(UpdateTrust.signer(packageName));
    }
}
