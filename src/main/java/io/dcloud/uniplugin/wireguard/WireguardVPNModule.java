/*
 * Exposes WireGuard VPN control to uni-app JavaScript: setConfig prepares the backend and asks for
 * VPN permission, startVPN parses config text and raises the tunnel, stopVPN lowers it, and
 * getStatistics reads byte counters. The module passes itself to the backend as the Tunnel, so the
 * backend takes its name from VPNManager and reports changes through onStateChange. The state and
 * the status listener are static, so every module instance shares one connection state and one
 * listener. Each call answers its own callback with a JSON object whose status is true or false,
 * plus msg on failure.
 */
package io.dcloud.uniplugin.wireguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayInputStream;

/**
 * uniapp的module api
 */
public class WireguardVPNModule extends UniModule implements Tunnel {


    /**
     * The one status listener set by addStatusCallback; each state change pushes {status:
     * stateName} to it.
     */
    private static UniJSCallback jsCallback;
    /**
     * Starts as Invalid, which matches neither the early return in startVPN nor the one in
     * stopVPN.
     */
    private static VPNState state = VPNState.Invalid;
    /**
     * Kept by setConfig so that onActivityResult can report the outcome of the VPN permission
     * dialog.
     */
    private UniJSCallback preferenceCallback;


    /**
     * 请求去除电池优化
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void requestIgnoreBattery(UniJSCallback callback) {
        PowerManager powerManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
        // If the power service is unavailable, this stays false and the settings prompt is still
        // opened.
        boolean hasIgnored = false;
        if (powerManager != null) {
            hasIgnored = powerManager.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
        }

        if (!hasIgnored) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
            mWXSDKInstance.getContext().startActivity(intent);
        }

        // Answers true right after launching the prompt, without waiting for the user's choice.
        JSONObject result = new JSONObject();
        result.put("status", true);
        callback.invoke(result);
    }

    /**
     * 设置vpn配置(vpn名称)
     *
     * @param options 参数
     * @param callback 回调(用于授权等操作)
     */
    @UniJSMethod(uiThread = false)
    public void setConfig(JSONObject options, UniJSCallback callback) {
        this.preferenceCallback = callback;

        //配置
        if (options.containsKey("name")) {
            String tunName = options.getString("name");
            VPNManager.getInstance().setTunName(tunName);
        }

        // 初始化隧道
        try {
            // Calling through a null backend throws, so the first call, or any failure here,
            // creates a GoBackend from the app context.
            VPNManager.getInstance().getBackend().getRunningTunnelNames();
        } catch (Exception e) {
            VPNManager.getInstance().setBackend(new GoBackend(mUniSDKInstance.getContext()));
        }

        // prepare returns a consent intent when the app does not yet hold VPN permission and null
        // when it does, in which case success is reported at once.
        Intent intent = GoBackend.VpnService.prepare(mWXSDKInstance.getContext());
        if (intent != null) {
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 0x1);
        } else {
            JSONObject result = new JSONObject();
            result.put("status", true);
            callback.invoke(result);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any activity result delivered here answers the stored
        // setConfig callback.
        if (resultCode == Activity.RESULT_OK) {
            if (preferenceCallback != null) {
                JSONObject result = new JSONObject();
                result.put("status", true);
                preferenceCallback.invoke(result);
            }
        } else {
            if (preferenceCallback != null) {
                JSONObject result = new JSONObject();
                result.put("status", false);
                result.put("msg", "VPN服务未授权!");
                preferenceCallback.invoke(result);
            }
        }
    }


    @Override
    public String getName() {
        // Read from VPNManager on each call, so a name set by setConfig applies to later backend
        // lookups.
        return VPNManager.getInstance().getTunName();
    }

    @Override
    public void onStateChange(Tunnel.State newState) {
        // Only UP and DOWN update state; any other value leaves both the state and the listener
        // untouched.
        if (newState == Tunnel.State.UP) {
            state = VPNState.Connected;
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put("status", state.name());
                jsCallback.invokeAndKeepAlive(result);
            }
        } else if (newState == Tunnel.State.DOWN) {
            state = VPNState.Disconnected;
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put("status", state.name());
                jsCallback.invokeAndKeepAlive(result);
            }
        }
    }


    /**
     * 启动vpn
     *
     * @param options JSON参数
     * @param callback JS回调
     */
    @UniJSMethod(uiThread = false)
    public void startVPN(JSONObject options, UniJSCallback callback) {
        // Already connected: reports success without parsing or restarting anything.
        if (state == VPNState.Connected) {
            JSONObject result = new JSONObject();
            result.put("status", true);
            callback.invoke(result);
            return;
        }

        String wgConf = null;
        if (options.containsKey("conf")) {
            wgConf = options.getString("conf");
        }

        // A missing key and an empty string both end here with status false.
        if (TextUtils.isEmpty(wgConf)) {
            JSONObject result = new JSONObject();
            result.put("status", false);
            result.put("msg", "conf is null!");
            callback.invoke(result);
            return;
        }

        // 初始化隧道
        try {
            VPNManager.getInstance().getBackend().getRunningTunnelNames();
        } catch (Exception e) {
            VPNManager.getInstance().setBackend(new GoBackend(mUniSDKInstance.getContext()));
        }

        // Connecting is announced before parsing, so a bad config still moves the listener from
        // Connecting to Disconnected through the catch below.
        state = VPNState.Connecting;
        if (jsCallback != null) {
            JSONObject result = new JSONObject();
            result.put("status", state.name());
            jsCallback.invokeAndKeepAlive(result);
        }

        try {
            // The config text becomes bytes in the platform default charset; a parse error or a
            // refused setState ends in the catch.
            Config config = Config.parse(new ByteArrayInputStream(wgConf.getBytes()));
            // Passing this makes the module the Tunnel that the backend names and calls back.
            VPNManager.getInstance().getBackend().setState(this, Tunnel.State.UP, config);
            JSONObject result = new JSONObject();
            result.put("status", true);
            callback.invoke(result);
        } catch (Exception e) {
            // Reuses the DOWN handler to set Disconnected and notify the listener.
            onStateChange(Tunnel.State.DOWN);
            JSONObject result = new JSONObject();
            result.put("status", false);
            result.put("msg", e.getMessage());
            callback.invoke(result);
        }
    }


    /**
     * 关闭vpn
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void stopVPN(UniJSCallback callback) {
        // Only Disconnected returns early; from Invalid, Connecting or Connected the backend is
        // asked to lower the tunnel.
        if (state == VPNState.Disconnected) {
            JSONObject result = new JSONObject();
            result.put("status", true);
            callback.invoke(result);
            return;
        }
        state = VPNState.Disconnecting;
        if (jsCallback != null) {
            JSONObject result = new JSONObject();
            result.put("status", state.name());
            jsCallback.invokeAndKeepAlive(result);
        }

        try {
            // Lowering a tunnel takes no config, hence null; if no backend exists yet the call
            // throws and status false is returned with the exception message.
            VPNManager.getInstance().getBackend().setState(this, Tunnel.State.DOWN, null);
            JSONObject result = new JSONObject();
            result.put("status", true);
            callback.invoke(result);
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("status", false);
            result.put("msg", e.getMessage());
            callback.invoke(result);
        }
    }

    /**
     * 添加VPN状态监听回调
     *
     * @param callback 状态回调
     */
    @UniJSMethod(uiThread = false)
    public void addStatusCallback(UniJSCallback callback) {
        // Replaces any earlier listener, so the newest callback from any instance receives all
        // later notifications.
        WireguardVPNModule.jsCallback = callback;
    }

    @UniJSMethod(uiThread = false)
    public boolean isConnected() {
        // Reads the shared state synchronously, so it reflects the last onStateChange or the
        // Connecting or Disconnecting value set by start and stop.
        return state == VPNState.Connected;
    }

    @UniJSMethod(uiThread = false)
    public void getStatistics(UniJSCallback callback) {
        try {
            Statistics statistics = VPNManager.getInstance().getBackend().getStatistics(this);
            JSONObject result = new JSONObject();
            result.put("status", true);
            result.put("rx_bytes", statistics.totalRx());
            result.put("tx_bytes", statistics.totalTx());
            // Sent with invokeAndKeepAlive so the same callback can serve repeated polls.
            callback.invokeAndKeepAlive(result);
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("status", true);
            result.put("rx_bytes", -1);
            result.put("tx_bytes", -1);
            callback.invokeAndKeepAlive(result);
        }
    }

}
