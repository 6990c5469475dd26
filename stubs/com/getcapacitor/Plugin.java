// Stand-in for Capacitor's Plugin: the base a native plugin extends, with the bridge's context
// and the page's event listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public void load() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** What a page's addListener(eventName, callback) does. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        // This takes a Java consumer. Capacitor's addListener is a plugin method that receives a
        // PluginCall.
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        listeners.getOrDefault(eventName, List.of()).forEach(listener -> listener.accept(data));
    }

    protected void handleOnResume() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnDestroy() {
    }
}
