/*
 * Tests the update-offer rules. UpdateTrust maps a package name to an expected signer and groups
 * packages that share one. UpdateEligibility.canOffer weighs the package, installed version,
 * signer and offered version together. UpdateChannelSelection exposes a revision that changes only
 * when the channel actually switches.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateRulesTest {
    private static final String OWN = "com.example.instrumentawdprobe";
    private static final String MUSIC = "ru.yandex.music";

    @Test
    public void offerNeedsNewerBuildFromTheChannelSigner() {
        String signer = UpdateTrust.signer(OWN);
        assertTrue(UpdateEligibility.canOffer(OWN, 147, signer, 148));
        assertFalse(UpdateEligibility.canOffer(OWN, 148, signer, 148));
        assertFalse(UpdateEligibility.canOffer(OWN, 147, UpdateTrust.signer(MUSIC), 148));
        assertFalse(UpdateEligibility.canOffer("com.other", 0, signer, 148));
        assertFalse(UpdateEligibility.canOffer(OWN, 0, signer, 0));
    }

    @Test
    public void withoutSignerOnlyFreshOptionalInstalls() {
        assertTrue(UpdateEligibility.canOffer(MUSIC, 0, null, 10));
        assertFalse(UpdateEligibility.canOffer(MUSIC, 5, null, 10));
        assertFalse(UpdateEligibility.canOffer(OWN, 0, null, 10));
    }

    @Test
    public void signersGroupComponentsAndRejectUnknown() {
        assertEquals(UpdateTrust.signer("com.telenav.app.arp"), UpdateTrust.signer("ru.exeed.yandexmediabridge"));
        assertEquals(UpdateTrust.signer(OWN), UpdateTrust.signer("ru.yandex.yandexnavi"));
        assertNotEquals(UpdateTrust.signer(OWN), UpdateTrust.signer("com.telenav.app.arp"));
        assertNotEquals(UpdateTrust.signer(OWN), UpdateTrust.signer(MUSIC));
        assertThrows(SecurityException.class, () -> UpdateTrust.signer("com.other"));
        assertEquals("00ab", UpdateTrust.hex(new byte[] {0, (byte) 0xAB}));
    }

    @Test
    public void channelRevisionChangesOnlyOnRealSwitch() {
        // Selecting the channel already in use keeps the old revision current; switching to beta
        // invalidates it.
        UpdateChannelSelection channel = new UpdateChannelSelection();
        long stable = channel.revision();
        channel.select(false);
        assertTrue(channel.current(stable));
        channel.select(true);
        assertEquals("beta", channel.name());
        assertFalse(channel.current(stable));
    }
}
