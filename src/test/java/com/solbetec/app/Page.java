/*
 * Test helper that plays the page. call wraps JSON text in a PluginCall and hands it to the
 * bridge. resolved and rejection then wait on that call's future, giving the result object or the
 * rejection code.
 */
package com.solbetec.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** What the page does: it calls a plugin's method through the bridge and waits for the answer. */
final class Page {
    static PluginCall call(MainActivity activity, String plugin, String method, String data) throws Exception {
        PluginCall call = new PluginCall(new JSObject(data));
        activity.getBridge().callPluginMethod(plugin, method, call);
        return call;
    }

    static JSObject resolved(PluginCall call) throws Exception {
        // Waiting up to 20 seconds lets plugins answer from another thread, for example after a
        // network request. A timeout throws TimeoutException and fails the test.
        return call.get(20, TimeUnit.SECONDS);
    }

    /** The code that the call was rejected with. */
    static String rejection(PluginCall call) throws Exception {
        try {
            resolved(call);
        } catch (ExecutionException e) {
            // A reject completes the future with a Rejection, which get wraps in an
            // ExecutionException.
            return ((PluginCall.Rejection) e.getCause()).code;
        }
        // This line is reached only when the call resolved instead of rejecting.
        throw new AssertionError("resolved");
    }

    private Page() {
    }
}
