/*
 * Registers the two custom plugins before the bridge starts, then sends the back button to the web
 * view's history first.
 */
package com.solbetec.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration must come before super.onCreate, which builds the bridge.
        registerPlugin(WeChatAuthPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    WebView webView = getBridge() == null ? null : getBridge().getWebView();
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // Disabling this callback before re-dispatching lets the next handler or
                        // the default behaviour take the press instead of looping back here; the
                        // finally block re-enables it for later presses.
                        setEnabled(false);
                        try {
                            getOnBackPressedDispatcher().onBackPressed();
                        } finally {
                            setEnabled(true);
                        }
                    }
                }
            }
        );
    }
}
