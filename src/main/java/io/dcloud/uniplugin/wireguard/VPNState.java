/*
 * Lifecycle states the module reports to JavaScript by their names.
 */
package io.dcloud.uniplugin.wireguard;

public enum VPNState {
    Invalid, Disconnecting, Connecting, Connected, Disconnected
}
