/*
 * Process-wide holder for the single GoBackend and the tunnel name, so separate module instances
 * drive one backend; the name stays "Wireguard" until setTunName changes it.
 */
package io.dcloud.uniplugin.wireguard;

import com.wireguard.android.backend.GoBackend;

public class VPNManager {
    private static VPNManager mInstance;
    private GoBackend backend;
    private String tunName = "Wireguard";

    public GoBackend getBackend() {
        return backend;
    }

    public void setBackend(GoBackend backend) {
        this.backend = backend;
    }

    public void setTunName(String tunName) {
        this.tunName = tunName;
    }

    public String getTunName() {
        return tunName;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static VPNManager getInstance() {
        if (mInstance == null) {
            mInstance = new VPNManager();
        }
        return mInstance;
    }
}
