/*
 * Checks Config.parse's error messages for malformed text, and Statistics' totals across peers.
 */
package com.wireguard.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.wireguard.config.Config;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class BackendRulesTest {
    /**
     * A well-formed 44-character key that passes hexKey's pattern, so each case fails only where
     * intended.
     */
    private static final String KEY = "JTnwuxBaTcZnpPI4cDhxPL+rSRexFw00vqrvF77qBgk=";

    /**
     * Returns the message of whatever parse throws; assertThrows fails the test when nothing is
     * thrown.
     */
    private static String parseError(String text) {
        return assertThrows(Exception.class, () -> Config.parse(new ByteArrayInputStream(text.getBytes()))).getMessage();
    }

    @Test
    public void parseRejectsMalformedText() {
        assertEquals("No [Interface] with a PrivateKey", parseError("[Peer]\nPublicKey = " + KEY));
        // Before any header inSection is still false, so the first key line breaks the section
        // rule.
        assertEquals("Line outside a section or without '=': PrivateKey = " + KEY, parseError("PrivateKey = " + KEY));
        assertEquals("Bad key: AAAA", parseError("[Interface]\nPrivateKey = AAAA"));
        assertEquals("Bad address: vpn.example", parseError("[Interface]\nAddress = vpn.example"));
        assertEquals("Bad prefix length: 10.0.0.2/33", parseError("[Interface]\nAddress = 10.0.0.2/33"));
    }

    @Test
    public void statisticsSumAllPeers() {
        Statistics statistics = new Statistics();
        // Two peers: rx 100 + 23 = 123, tx 10 + 4 = 14.
        statistics.add("a", new PeerStats(100, 10, 0));
        statistics.add("b", new PeerStats(23, 4, 0));
        assertEquals(123, statistics.totalRx());
        assertEquals(14, statistics.totalTx());
    }
}
