// Stand-in for Capacitor's BridgeActivity: it creates the bridge with the plugins registered
// before onCreate, shows its WebView, and hands resume, new intents and destroy to the plugins.
package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bridge = new Bridge(this, pluginClasses);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The WebView itself becomes the content view. Capacitor's BridgeActivity inflates a
        // layout that holds it.
        setContentView(bridge.getWebView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        bridge.getPlugins().forEach(Plugin::handleOnResume);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bridge.getPlugins().forEach(plugin -> plugin.handleOnNewIntent(intent));
    }

    @Override
    protected void onDestroy() {
        bridge.getPlugins().forEach(Plugin::handleOnDestroy);
        super.onDestroy();
    }
}
