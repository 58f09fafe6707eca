/*
 * Holds one PeerStats per public key, filled by GoBackend.getStatistics. The totals sum over all
 * peers and are 0 when none were added.
 */
package com.wireguard.android.backend;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link PeerStats} of each peer of a running tunnel, by the peer's public key.
 */
public class Statistics {
    private final Map<String, PeerStats> stats = new HashMap<>();

    /**
     * A repeated key replaces the earlier entry, which getStatistics relies on when it re-adds a
     * peer.
     */
    void add(final String publicKey, final PeerStats peerStats) {
        stats.put(publicKey, peerStats);
    }

    public long totalRx() {
        return stats.values().stream().mapToLong(PeerStats::getRxBytes).sum();
    }

    public long totalTx() {
        return stats.values().stream().mapToLong(PeerStats::getTxBytes).sum();
    }
}
