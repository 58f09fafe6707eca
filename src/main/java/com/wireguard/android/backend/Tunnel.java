/*
 * GoBackend.setState names the session after getName and reports each finished change through
 * onStateChange.
 */
package com.wireguard.android.backend;

/**
 * A named tunnel that a backend brings up and down, and tells of each change of its state.
 */
public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN, UP
    }
}
