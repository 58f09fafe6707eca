package com.wireguard.android.backend;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the VPN network device: Robolectric's establish() gives no interface. This one
 * gives a file-backed descriptor once the app holds the VPN permission, and null before, as
 * Android's does.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
            return null;
        // Ignores the builder's addresses, routes, DNS and MTU, which Android applies to the
        // interface.
        final File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
