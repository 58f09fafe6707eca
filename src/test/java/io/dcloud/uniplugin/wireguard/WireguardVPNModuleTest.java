/*
 * Tests WireguardVPNModule under Robolectric by recording callback values, listener statuses and
 * answers alike, into answers and comparing the whole sequence. setUp creates the service first,
 * so GoBackend's wait for the instance is met. It also registers record as the listener. The
 * permission is withheld until a test calls ShadowVpnService.setPrepareResult(null).
 */
package io.dcloud.uniplugin.wireguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.wireguard.android.backend.GoBackend;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The listener's statuses and the answers come in one list. Every test leaves the tunnel down.
 */
@RunWith(RobolectricTestRunner.class)
public class WireguardVPNModuleTest {
    private final List<Object> answers = new ArrayList<>();
    /**
     * Keeps only the status, msg, rx_bytes and tx_bytes values, in that order. An answer with none
     * of them adds nothing, and data that is not a JSONObject throws ClassCastException.
     */
    private final UniJSCallback record = new UniJSCallback() {
        public void invoke(Object data) {
            for (String key : List.of("status", "msg", "rx_bytes", "tx_bytes"))
                if (((JSONObject) data).containsKey(key))
                    answers.add(((JSONObject) data).get(key));
        }

        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    };
    private final WireguardVPNModule module = new WireguardVPNModule();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
        Robolectric.setupService(GoBackend.VpnService.class);
        module.addStatusCallback(record);
    }

    /**
     * A null conf means src/test/resources/wg0.conf. isConnected is recorded after each start's
     * answers.
     */
    private void start(String conf) throws Exception {
        module.startVPN(new JSONObject().fluentPut("conf", conf != null ? conf : Files.readString(Path.of("src/test/resources/wg0.conf"))), record);
        answers.add(module.isConnected());
    }

    @Test
    public void requestIgnoreBatteryAsksOnlyWhenNotExempt() {
        module.requestIgnoreBattery(record);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
        // Once exempt, no activity should start, yet both calls are expected to answer true.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        module.requestIgnoreBattery(record);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(true, true), answers);
    }

    @Test
    public void setConfigAsksForThePermissionOnlyWhenNotHeld() {
        module.setConfig(new JSONObject().fluentPut("name", "office"), record);
        assertEquals("office", module.getName());
        // By default prepare gives an Intent, so setConfig is expected to open the dialog with
        // request code 0x1.
        assertEquals(0x1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        module.onActivityResult(0x1, Activity.RESULT_OK, null);
        module.onActivityResult(0x1, Activity.RESULT_CANCELED, null);
        ShadowVpnService.setPrepareResult(null);
        module.setConfig(new JSONObject(), record);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(true, false, "VPN服务未授权!", true), answers);
    }

    @Test
    public void startTwiceCountStopTwiceCountAgain() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        start(null);
        // Text that is no config, sent while the tunnel is up, is expected to answer true and
        // bring no new status. The counters then read 0 from the engine stub.
        start("not a config");
        module.getStatistics(record);
        module.stopVPN(record);
        // A second stop is expected to answer true with no statuses, and statistics read while
        // down give -1 for both counters.
        module.stopVPN(record);
        module.getStatistics(record);
        assertEquals(List.of("Connecting", "Connected", true, true, true, true, true, 0L, 0L,
                "Disconnecting", "Disconnected", true, true, true, -1, -1), answers);
    }

    @Test
    public void badStartsAnswerFalseWithTheReason() throws Exception {
        // Cleared so that the assertion below shows an empty conf leaves the backend unset.
        VPNManager.getInstance().setBackend(null);
        start("");
        assertNull(VPNManager.getInstance().getBackend());
        // A header alone passes the conf check but fails parse. prepare still gives an Intent
        // here, so the next start fails at establish with GoBackend's permission message.
        start("[Interface]");
        start(null);
        module.stopVPN(record);
        assertEquals(List.of(false, "conf is null!", false, "Connecting", "Disconnected", false, "No [Interface] with a PrivateKey", false,
                "Connecting", "Disconnected", false, "VPN permission is not granted", false, true), answers);
    }
}
