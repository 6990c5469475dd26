// Stand-in for Capacitor's PluginCall: a page's call with its data, answered by resolve or
// reject. It is a future, so the caller waits for the answer as the page's promise does.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall extends CompletableFuture<JSObject> {
    private final JSObject data;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        // A non-string value comes back as its text here. Capacitor's getString gives null for it.
        return data.optString(name, null);
    }

    /** A call here stays open until it is answered, so keeping it alive needs nothing more. */
    public void setKeepAlive(boolean keepAlive) {
    }

    public void resolve(JSObject result) {
        complete(result);
    }

    public void reject(String message, String code) {
        completeExceptionally(new Rejection(message, code));
    }

    /** What the page's promise is rejected with. */
    public static class Rejection extends Exception {
        public final String code;

        Rejection(String message, String code) {
            super(message);
            this.code = code;
        }
    }
}
