/*
 * Robolectric tests for MainActivity. They check that it registers the WeChatAuth and AppUpdate
 * plugins, that the bridge's WebView is its entire content view, and that back presses step
 * through the WebView history before finishing the activity and still reach the WebView
 * afterwards.
 */
package com.solbetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The README's start command: MainActivity through create, start and resume. */
    @Test
    public void startsWithBothPluginsAndShowsTheWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getBridge().getPlugin("WeChatAuth") instanceof WeChatAuthPlugin);
        assertTrue(activity.getBridge().getPlugin("AppUpdate") instanceof AppUpdatePlugin);
        // assertSame requires the content view to be the WebView object itself, not a layout that
        // wraps it.
        assertSame(activity.getBridge().getWebView(), shadowOf(activity).getContentView());
        System.out.println("Started " + activity.getPackageName() + ", showing " + shadowOf(activity).getContentView());
    }

    @Test
    public void backStepsThroughWebViewHistoryThenFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        // With two entries the WebView can go back exactly once, from /page to /.
        shadowOf(webView).pushEntryToHistory("https://localhost/page");

        activity.onBackPressed();
        assertEquals("https://localhost/", webView.getUrl());
        assertFalse(webView.canGoBack());
        assertFalse(activity.isFinishing());

        // With no history left, the press falls through to the activity's default back action,
        // which finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A later press reaches the WebView again.
        shadowOf(webView).pushEntryToHistory("https://localhost/again");
        activity.onBackPressed();
        // Going back from /again lands on /, which is still in the history.
        assertEquals("https://localhost/", webView.getUrl());
    }
}
