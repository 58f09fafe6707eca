/*
 * Drives WireguardVPNModule through a whole session under Robolectric, doing the page's and
 * Android's part, and prints every callback answer under the name of its call. The file named by
 * -Dconf feeds both setConfig and startVPN.
 */
package io.dcloud.uniplugin.wireguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.wireguard.android.backend.GoBackend;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start: does the host's and the system's part for a page that drives the module, and prints
 * each answer. mvn -q test -Dtest=HostExample -Dconf=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * One printer per call, labelled so that interleaved listener statuses and answers stay apart;
     * invokeAndKeepAlive prints the same way.
     */
    private static UniJSCallback print(String call) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                System.out.println(call + ": " + data);
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WireguardVPNModule module = new WireguardVPNModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
        module.addStatusCallback(print("listener"));
        // System.getProperty gives null when -Dconf is absent, and Path.of then throws
        // NullPointerException.
        JSONObject options = new JSONObject().fluentPut("conf", Files.readString(Path.of(System.getProperty("conf"))));
        module.setConfig(options, print("setConfig"));
        // The user grants the VPN permission in the system's dialog.
        if (shadowOf(activity).getNextStartedActivityForResult() != null) {
            ShadowVpnService.setPrepareResult(null);
            module.onActivityResult(0x1, Activity.RESULT_OK, null);
        }
        // The system creates the service once the backend starts it.
        Robolectric.setupService(GoBackend.VpnService.class);
        module.startVPN(options, print("startVPN"));
        System.out.println("isConnected: " + module.isConnected());
        module.getStatistics(print("getStatistics"));
        module.stopVPN(print("stopVPN"));
        module.getStatistics(print("getStatistics"));
        module.requestIgnoreBattery(print("requestIgnoreBattery"));
    }
}
