/*
 * Brings one WireGuard tunnel up or down on a VPN interface and reads per-peer counters back from
 * Engine. setState(UP) waits for the VpnService instance published through the static future,
 * builds the interface from the Config, and starts Engine on its descriptor. The handle Engine
 * returns then serves getStatistics and setState(DOWN). A non-null tunnelName marks the one
 * running tunnel, and getStatistics throws IllegalStateException for any other.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.wireguard.config.Config;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the WireGuard engine on a VPN interface that Android's VpnService builds, one tunnel at a time.
 */
public final class GoBackend {
    /**
     * Completed by the service's onCreate and replaced by its onDestroy, so each UP waits for the
     * live instance. It is volatile because onDestroy swaps the reference.
     */
    private static volatile CompletableFuture<VpnService> vpnService = new CompletableFuture<>();
    private final Context context;
    private String tunnelName;
    private ParcelFileDescriptor tun;
    private int handle;

    public GoBackend(final Context context) {
        this.context = context;
    }

    public Set<String> getRunningTunnelNames() {
        return tunnelName == null ? Collections.emptySet() : Collections.singleton(tunnelName);
    }

    public Statistics getStatistics(final Tunnel tunnel) {
        if (!getRunningTunnelNames().contains(tunnel.getName()))
            throw new IllegalStateException("Tunnel is not running");
        final Statistics statistics = new Statistics();
        String publicKey = null;
        long rx = 0, tx = 0, handshakeMillis = 0;
        // Each public_key line starts a new peer with its counters reset, and that peer is
        // re-added after every line, so its last entry holds all its counters. For example,
        // public_key=aa, rx_bytes=5, tx_bytes=7 ends as aa with rx 5 and tx 7. Handshake seconds
        // become milliseconds.
        for (final String line : Engine.getConfig(handle).split("\n")) {
            final String[] pair = line.split("=", 2);
            if (pair[0].equals("public_key")) {
                publicKey = pair[1];
                rx = tx = handshakeMillis = 0;
            } else if (pair[0].equals("rx_bytes"))
                rx = Long.parseLong(pair[1]);
            else if (pair[0].equals("tx_bytes"))
                tx = Long.parseLong(pair[1]);
            else if (pair[0].equals("last_handshake_time_sec"))
                handshakeMillis = Long.parseLong(pair[1]) * 1000;
            if (publicKey != null)
                statistics.add(publicKey, new PeerStats(rx, tx, handshakeMillis));
        }
        return statistics;
    }

    /**
     * UP builds the interface and turns the engine on it; DOWN turns off what runs.
     */
    public void setState(final Tunnel tunnel, final Tunnel.State state, final Config config) throws Exception {
        if (state == Tunnel.State.UP) {
            context.startService(new Intent(context, VpnService.class));
            // Builder is an inner class of the service, so it needs the instance. get throws
            // TimeoutException when no service is created within 2 seconds.
            final android.net.VpnService.Builder builder = vpnService.get(2, TimeUnit.SECONDS).new Builder();
            config.applyTo(builder.setSession(tunnel.getName()));
            tun = builder.establish();
            if (tun == null)
                throw new IllegalStateException("VPN permission is not granted");
            handle = Engine.turnOn(tunnel.getName(), tun.getFd(), config.toWgUserspaceString());
            // Set last, so a failure above leaves nothing reported as running.
            tunnelName = tunnel.getName();
        } else if (tunnelName != null) {
            // The engine was handed tun's descriptor, so it is turned off before that descriptor
            // is closed. DOWN with nothing running still reports the state change.
            Engine.turnOff(handle);
            tun.close();
            tunnelName = null;
        }
        tunnel.onStateChange(state);
    }

    /**
     * Created by the system once the backend starts it, it hands itself to the backend.
     */
    public static class VpnService extends android.net.VpnService {
        @Override
        public void onCreate() {
            super.onCreate();
            vpnService.complete(this);
        }

        @Override
        public void onDestroy() {
            vpnService = new CompletableFuture<>();
            super.onDestroy();
        }
    }
}
