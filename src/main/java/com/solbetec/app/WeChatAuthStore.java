/*
 * Keeps a single authorization attempt and its response in private SharedPreferences, so the
 * result lasts across the switch to the other app and back. begin records the state and start
 * time, and saveResponse marks a response ready. consume reads everything once, wipes the store,
 * and checks age, state and error code before reporting success, cancelled, failed or none. clear
 * drops an attempt that never launched.
 */
package com.solbetec.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** 保存微信授权期间返回应用的单个一次性结果。 */
public final class WeChatAuthStore {
    private static final String PREFS_NAME = "wechat_auth_runtime";
    private static final String KEY_PENDING_STATE = "pending_state";
    private static final String KEY_STARTED_AT = "started_at";
    private static final String KEY_RESPONSE_READY = "response_ready";
    private static final String KEY_RESPONSE_ERROR_CODE = "response_error_code";
    private static final String KEY_RESPONSE_CODE = "response_code";
    private static final String KEY_RESPONSE_STATE = "response_state";
    /**
     * Five minutes, or 300,000 ms, allowed between begin and consume.
     */
    private static final long MAX_AUTH_AGE_MS = 5 * 60 * 1000L;

    private WeChatAuthStore() {}

    public static void begin(Context context, String state) {
        // Clearing first keeps fields from an older attempt or response from mixing with the new
        // state.
        prefs(context)
            .edit()
            .clear()
            .putString(KEY_PENDING_STATE, state)
            .putLong(KEY_STARTED_AT, System.currentTimeMillis())
            .apply();
    }

    public static void saveResponse(Context context, int errorCode, String code, String state) {
        // Nothing is cleared here, so the pending state and start time from begin stay beside the
        // response for consume to compare.
        prefs(context)
            .edit()
            .putBoolean(KEY_RESPONSE_READY, true)
            .putInt(KEY_RESPONSE_ERROR_CODE, errorCode)
            .putString(KEY_RESPONSE_CODE, normalize(code))
            .putString(KEY_RESPONSE_STATE, normalize(state))
            .apply();
    }

    public static Result consume(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_RESPONSE_READY, false)) {
            return Result.none();
        }
        String pendingState = prefs.getString(KEY_PENDING_STATE, "");
        String returnedState = prefs.getString(KEY_RESPONSE_STATE, "");
        String code = prefs.getString(KEY_RESPONSE_CODE, "");
        // Integer.MIN_VALUE marks a missing error code; it equals neither ERR_OK nor
        // ERR_USER_CANCEL, so it ends as WECHAT_AUTH_FAILED.
        int errorCode = prefs.getInt(KEY_RESPONSE_ERROR_CODE, Integer.MIN_VALUE);
        long startedAt = prefs.getLong(KEY_STARTED_AT, 0);
        // The store is wiped before any check, so a response can be consumed only once, whatever
        // the outcome.
        prefs.edit().clear().apply();

        // Example: a start 301,000 ms ago exceeds the 300,000 ms limit and reports expired; a
        // start time of 0 or one in the future also counts as expired.
        long ageMs = System.currentTimeMillis() - startedAt;
        if (startedAt <= 0 || ageMs < 0 || ageMs > MAX_AUTH_AGE_MS) {
            return Result.failed("WECHAT_AUTH_EXPIRED", errorCode);
        }
        if (!constantTimeEquals(pendingState, returnedState)) {
            return Result.failed("WECHAT_STATE_MISMATCH", errorCode);
        }
        // Success needs both ERR_OK and a non-blank code; ERR_OK with a blank code is reported as
        // failed.
        if (errorCode == BaseResp.ErrCode.ERR_OK && !normalize(code).isEmpty()) {
            return Result.success(code);
        }
        if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            return Result.cancelled();
        }
        return Result.failed("WECHAT_AUTH_FAILED", errorCode);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte; the length check makes an
     * empty expected state match nothing.
     */
    private static boolean constantTimeEquals(String expected, String actual) {
        byte[] expectedBytes = normalize(expected).getBytes(StandardCharsets.UTF_8);
        byte[] actualBytes = normalize(actual).getBytes(StandardCharsets.UTF_8);
        return expectedBytes.length > 0 && MessageDigest.isEqual(expectedBytes, actualBytes);
    }

    /**
     * The outcome passed to WeChatAuthPlugin.resolveResult; status is none, success, cancelled or
     * failed, and an empty string or 0 marks a field as absent.
     */
    public static final class Result {
        public final String status;
        public final String code;
        public final String error;
        public final int errorCode;

        private Result(String status, String code, String error, int errorCode) {
            this.status = status;
            this.code = code;
            this.error = error;
            this.errorCode = errorCode;
        }

        public static Result none() { return new Result("none", "", "", 0); }
        public static Result success(String code) { return new Result("success", code, "", 0); }
        public static Result cancelled() {
            return new Result("cancelled", "", "WECHAT_AUTH_CANCELLED", BaseResp.ErrCode.ERR_USER_CANCEL);
        }
        public static Result failed(String error, int errorCode) {
            return new Result("failed", "", error, errorCode);
        }
    }
}
