/*
 * Parses wg-quick text into two outputs: builder steps that set up the VPN interface (addresses,
 * routes, DNS servers, MTU), and the engine's key=value settings text. parse fills interfaceSteps,
 * interfaceSettings and peerSettings line by line. applyTo later replays the steps on a
 * VpnService.Builder in file order, and toWgUserspaceString joins the settings for Engine. Each
 * AllowedIPs entry feeds both outputs.
 */
package com.wireguard.config;

import android.net.VpnService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * A tunnel's wg-quick configuration: how to build its interface, and the engine's settings.
 */
public class Config {
    /**
     * Deferred builder calls, kept in file order; no Builder is touched until applyTo.
     */
    private final List<Consumer<VpnService.Builder>> interfaceSteps = new ArrayList<>();
    private final StringBuilder interfaceSettings = new StringBuilder();
    /**
     * Settings of every peer, each group led by its public_key and then replace_allowed_ips=true.
     */
    private final StringBuilder peerSettings = new StringBuilder();

    /**
     * Malformed text throws an exception whose message says what is wrong.
     */
    public static Config parse(final InputStream stream) throws IOException {
        final Config config = new Config();
        final StringBuilder peer = config.peerSettings;
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        boolean inSection = false;
        // Where the current peer's settings begin: its public_key must stand first.
        int peerStart = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            // Everything from the first # on is dropped, so a # inside a value also cuts the line.
            line = line.replaceFirst("#.*", "").trim();
            if (line.isEmpty())
                continue;
            if (line.equalsIgnoreCase("[Interface]") || line.equalsIgnoreCase("[Peer]")) {
                inSection = true;
                peerStart = peer.length();
                if (line.equalsIgnoreCase("[Peer]"))
                    peer.append("replace_allowed_ips=true\n");
                continue;
            }
            final int equals = line.indexOf('=');
            if (!inSection || equals < 0)
                throw new IllegalArgumentException("Line outside a section or without '=': " + line);
            final String value = line.substring(equals + 1).trim();
            // Keys match case-insensitively, and an unknown key falls through the switch and is
            // ignored. A bad number throws NumberFormatException from parseInt.
            switch (line.substring(0, equals).trim().toLowerCase(Locale.ROOT)) {
                case "privatekey":
                    config.interfaceSettings.append("private_key=" + hexKey(value) + '\n');
                    break;
                case "address":
                    for (final String network : value.split(","))
                        config.addNetwork(network.trim(), false);
                    break;
                case "dns":
                    for (final String server : value.split(",")) {
                        final InetAddress address = parseAddress(server.trim());
                        config.interfaceSteps.add(builder -> builder.addDnsServer(address));
                    }
                    break;
                case "listenport":
                    config.interfaceSettings.append("listen_port=" + Integer.parseInt(value) + '\n');
                    break;
                case "mtu":
                    final int mtu = Integer.parseInt(value);
                    config.interfaceSteps.add(builder -> builder.setMtu(mtu));
                    break;
                case "publickey":
                    peer.insert(peerStart, "public_key=" + hexKey(value) + '\n');
                    break;
                case "presharedkey":
                    peer.append("preshared_key=" + hexKey(value) + '\n');
                    break;
                case "allowedips":
                    for (final String network : value.split(","))
                        config.addNetwork(network.trim(), true);
                    break;
                case "endpoint":
                    peer.append("endpoint=" + value + '\n');
                    break;
                case "persistentkeepalive":
                    peer.append("persistent_keepalive_interval=" + Integer.parseInt(value) + '\n');
                    break;
            }
        }
        // A file with peers but no PrivateKey fails here, only after the whole stream is read.
        if (config.interfaceSettings.indexOf("private_key=") < 0)
            throw new IllegalArgumentException("No [Interface] with a PrivateKey");
        return config;
    }

    /**
     * Takes "10.0.0.2/32" (a host without "/"): an address, or a peer's allowed IPs as a route.
     */
    private void addNetwork(final String network, final boolean route) throws IOException {
        final String[] parts = network.split("/", 2);
        final InetAddress address = parseAddress(parts[0]);
        final int bits = address instanceof Inet4Address ? 32 : 128;
        final int mask = parts.length > 1 ? Integer.parseInt(parts[1]) : bits;
        if (mask < 0 || mask > bits)
            throw new IllegalArgumentException("Bad prefix length: " + network);
        // A route goes to both outputs: the interface routes the network into the tunnel, and the
        // engine ties it to the current peer.
        if (route) {
            interfaceSteps.add(builder -> builder.addRoute(address, mask));
            peerSettings.append("allowed_ip=" + address.getHostAddress() + '/' + mask + '\n');
        } else {
            interfaceSteps.add(builder -> builder.addAddress(address, mask));
        }
    }

    private static String hexKey(final String base64) {
        if (!base64.matches("[A-Za-z0-9+/]{43}="))
            throw new IllegalArgumentException("Bad key: " + base64);
        // 43 base64 characters plus = decode to 32 bytes. BigInteger drops leading zero bytes, so
        // %064x pads the result back to 64 hex digits, and a key with a zero first byte keeps its
        // full length.
        return String.format("%064x", new BigInteger(1, Base64.getDecoder().decode(base64)));
    }

    /**
     * Takes numeric addresses only, so that no name is looked up.
     */
    private static InetAddress parseAddress(final String address) throws IOException {
        // Admits a dotted quad of 1-3 digit groups, or any text with a colon made of hex digits,
        // dots and colons. getByName's UnknownHostException is an IOException, which is why parse
        // declares it.
        if (!address.matches("(\\d{1,3}\\.){3}\\d{1,3}|[\\da-fA-F.]*:[\\da-fA-F:.]*"))
            throw new IllegalArgumentException("Bad address: " + address);
        return InetAddress.getByName(address);
    }

    public void applyTo(final VpnService.Builder builder) {
        interfaceSteps.forEach(step -> step.accept(builder));
    }

    public String toWgUserspaceString() {
        // Interface keys come before peer keys, and replace_peers=true drops any peers the device
        // held before this list.
        return interfaceSettings + "replace_peers=true\n" + peerSettings;
    }
}
