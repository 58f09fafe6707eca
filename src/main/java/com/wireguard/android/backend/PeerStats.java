package com.wireguard.android.backend;

import java.util.Objects;

/**
 * Time-series data about a {@link Peer}.
 */
public class PeerStats {
    private final long latestHandshakeEpochMillis;
    private final long rxBytes;
    private final long txBytes;

    /**
     * Arguments come in the order received, transmitted, handshake time, which differs from field
     * order. Values are stored as given, with no range check.
     */
    public PeerStats(final long rxBytes, final long txBytes, final long latestHandshakeEpochMillis) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.latestHandshakeEpochMillis = latestHandshakeEpochMillis;
    }

    /**
     * Returns the total number of bytes received.
     *
     * @return the number of bytes received.
     */
    public long getRxBytes() {
        return rxBytes;
    }

    /**
     * Returns the total number of bytes transmitted.
     *
     * @return the number of bytes transmitted.
     */
    public long getTxBytes() {
        return txBytes;
    }

    /**
     * Returns the time of the latest handshake.
     * @return the number of milliseconds since the Unix Epoch
     */
    public long getLatestHandshakeEpochMillis() {
        return latestHandshakeEpochMillis;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        final PeerStats other = (PeerStats) obj;
        // Two stats are equal only when all three counters match. Keep this field set identical to
        // the one hashed in hashCode.
        return  rxBytes == other.rxBytes &&
                txBytes == other.txBytes &&
                latestHandshakeEpochMillis == other.latestHandshakeEpochMillis;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal objects always get equal hash
        // codes.
        return Objects.hash(rxBytes, txBytes, latestHandshakeEpochMillis);
    }

    @Override
    public String toString() {
        return "PeerStats{" +
                "rxBytes=" + rxBytes +
                ", txBytes=" + txBytes +
                ", latestHandshakeEpochMillis=" + latestHandshakeEpochMillis +
                '}';
    }
}
