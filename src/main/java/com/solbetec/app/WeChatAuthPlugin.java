/*
 * Runs a WeChat login for the web layer: authorize creates a random state, records it in
 * WeChatAuthStore, sends an SDK auth request and keeps the call alive. The answer arrives as an
 * intent carrying EXTRA_WECHAT_AUTH_RESPONSE, and handleOnNewIntent then consumes the stored
 * result and resolves the kept call. If no call is pending at that point, consumePendingResponse
 * lets the web layer read the stored result later. Only one authorization can be pending at a
 * time.
 */
package com.solbetec.app;

import android.content.Intent;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

@CapacitorPlugin(name = "WeChatAuth")
public class WeChatAuthPlugin extends Plugin {
    /**
     * A boolean extra that marks an intent as an auth callback; it is removed once seen so the
     * same intent cannot resolve a call twice.
     */
    public static final String EXTRA_WECHAT_AUTH_RESPONSE = "lz100.wechat.AUTH_RESPONSE";

    private static final String AUTH_SCOPE = "snsapi_userinfo";
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private IWXAPI api;
    /**
     * 等待微信授权回调的调用：在 {@code authorize} 中发送请求前设置，
     * 在 {@code sendReq} 失败或 {@code handleOnNewIntent} 收到 {@code EXTRA_WECHAT_AUTH_RESPONSE} 时置为 null 并 setKeepAlive(false)。
     */
    private PluginCall pendingCall;

    @Override
    public void load() {
        // The SDK client exists only when an app id is set; api stays null otherwise, so every use
        // of it is guarded by isConfigured.
        if (isConfigured()) {
            api = WXAPIFactory.createWXAPI(getContext(), BuildConfig.WECHAT_APP_ID, true);
            api.registerApp(BuildConfig.WECHAT_APP_ID);
        }
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        boolean configured = isConfigured();
        result.put("configured", configured);
        // The short circuit keeps api from being used when it is null.
        result.put("installed", configured && api.isWXAppInstalled());
        call.resolve(result);
    }

    @PluginMethod
    public void authorize(PluginCall call) {
        if (!isConfigured()) {
            call.reject("微信登录尚未完成客户端配置。", "WECHAT_APP_NOT_CONFIGURED");
            return;
        }
        if (!api.isWXAppInstalled()) {
            call.reject("当前设备未安装微信。", "WECHAT_NOT_INSTALLED");
            return;
        }
        if (pendingCall != null) {
            call.reject("微信授权正在进行，请稍候。", "WECHAT_AUTH_IN_PROGRESS");
            return;
        }
        // 24 random bytes encode to a 32-character URL-safe state; a fresh state for each attempt
        // lets the store reject a response that belongs to another attempt.
        String state = createState();
        // begin wipes any earlier result before the request goes out.
        WeChatAuthStore.begin(getContext(), state);
        SendAuth.Req request = new SendAuth.Req();
        request.scope = AUTH_SCOPE;
        request.state = state;
        // Keep-alive lets handleOnNewIntent resolve this call later, after authorize has returned.
        call.setKeepAlive(true);
        pendingCall = call;
        // A false return undoes the pending call, the keep-alive and the stored state, so later
        // attempts are not refused as in progress.
        if (!api.sendReq(request)) {
            pendingCall = null;
            call.setKeepAlive(false);
            WeChatAuthStore.clear(getContext());
            call.reject("未能打开微信授权，请稍后重试。", "WECHAT_AUTH_LAUNCH_FAILED");
        }
    }

    @PluginMethod
    public void consumePendingResponse(PluginCall call) {
        resolveResult(call, WeChatAuthStore.consume(getContext()));
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_WECHAT_AUTH_RESPONSE, false)) {
            return;
        }
        intent.removeExtra(EXTRA_WECHAT_AUTH_RESPONSE);
        PluginCall call = pendingCall;
        if (call == null) {
            // With no waiting call, consume is skipped and the stored response stays for
            // consumePendingResponse.
            return;
        }
        pendingCall = null;
        call.setKeepAlive(false);
        resolveResult(call, WeChatAuthStore.consume(getContext()));
    }

    private void resolveResult(PluginCall call, WeChatAuthStore.Result result) {
        JSObject response = new JSObject();
        response.put("status", result.status);
        // Empty strings and a zero errorCode are left out of the JS result.
        if (!result.code.isEmpty()) {
            response.put("code", result.code);
        }
        if (!result.error.isEmpty()) {
            response.put("error", result.error);
        }
        if (result.errorCode != 0) {
            response.put("errorCode", result.errorCode);
        }
        call.resolve(response);
    }

    private static String createState() {
        byte[] bytes = new byte[24];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private boolean isConfigured() {
        return !BuildConfig.WECHAT_APP_ID.trim().isEmpty();
    }
}
