package com.wireguard.android.backend;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the WireGuard engine, a native Go library that this JVM can't load. With no network
 * here a device carries no traffic: its peers' counters stay 0.
 */
final class Engine {
    private static final Map<Integer, String> devices = new HashMap<>();
    private static int nextHandle;

    static synchronized int turnOn(final String ifName, final int tunFd, final String settings) {
        devices.put(nextHandle, settings);
        return nextHandle++;
    }

    static synchronized void turnOff(final int handle) {
        devices.remove(handle);
    }

    static synchronized String getConfig(final int handle) {
        final StringBuilder config = new StringBuilder();
        // Gives only each public_key with zero counters, where the real engine reports full live
        // state.
        for (final String line : devices.getOrDefault(handle, "").split("\n"))
            if (line.startsWith("public_key="))
                config.append(line).append("\nrx_bytes=0\ntx_bytes=0\nlast_handshake_time_sec=0\n");
        return config.toString();
    }
}
