/*
 * Robolectric tests for the AppUpdate plugin, driven through the bridge the way a page would drive
 * it through Page. A local HTTPS ReleaseServer serves a temporary folder for the whole class.
 * Before each getRelease call, release rewrites or deletes app-test/android-release.json. The
 * openDownload tests register browsable handlers with the shadow package manager and then check
 * which intent was started. The last test calls AppUpdatePolicy directly with altered links.
 */
package com.solbetec.app;

import static com.solbetec.app.Page.rejection;
import static com.solbetec.app.Page.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpsServer;

import example.updates.ReleaseServer;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    /**
     * The file name carries version 1.0.14, build 132 and a 12-character lowercase hex tail. The
     * tests change one part at a time to show which links are refused.
     */
    private static final String APK = "https://updates.example/app-test/downloads/app-android-1.0.14-132-0123456789ab.apk";
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();
    /**
     * Shared by every test in the class: started once in startReleaseServer and stopped after the
     * last test.
     */
    private static HttpsServer server;

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh MainActivity
     * that has been created, started and resumed.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @BeforeClass
    public static void startReleaseServer() throws Exception {
        // Files.writeString in release needs this folder to exist, because it does not create
        // parent directories.
        FOLDER.newFolder("app-test");
        server = ReleaseServer.start(FOLDER.getRoot().toPath());
    }

    @AfterClass
    public static void stopReleaseServer() {
        server.stop(0);
    }

    private PluginCall call(String method, String data) throws Exception {
        return Page.call(activity, "AppUpdate", method, data);
    }

    private PluginCall release(String body) throws Exception {
        Path manifest = FOLDER.getRoot().toPath().resolve("app-test/android-release.json");
        // A null body leaves no manifest, so the server answers 404.
        if (body == null) {
            Files.deleteIfExists(manifest);
        } else {
            Files.writeString(manifest, body);
        }
        return call("getRelease", "{}");
    }

    @Test
    public void getInstalledInfoGivesThePackageVersionAndBuild() throws Exception {
        JSObject info = resolved(call("getInstalledInfo", "{}"));
        assertEquals("com.solbetec.app", info.getString("packageName"));
        assertEquals("1.0.13", info.getString("version"));
        // The installed build 131 is one below the served 132, which is why the openDownload tests
        // treat build 132 as newer and build 131 as old.
        assertEquals(131, info.getLong("build"));
    }

    @Test
    public void getReleaseResolvesTheServedManifest() throws Exception {
        JSONObject manifest = resolved(release("{\"version\":\"1.0.14\",\"build\":132}")).getJSONObject("manifest");
        assertEquals("1.0.14", manifest.getString("version"));
        assertEquals(132, manifest.getInt("build"));
    }

    @Test
    public void getReleaseRejectsAMissingOversizedOrNonObjectManifest() throws Exception {
        // null gives a 404, "[1]" is valid JSON but not an object, and the third body is an object
        // holding 65,536 padding characters plus its key.
        for (String body : new String[] {null, "[1]", "{\"pad\":\"" + "x".repeat(64 * 1024) + "\"}"}) {
            assertEquals("UPDATE_CHECK_FAILED", rejection(release(body)));
        }
    }

    @Test
    public void openDownloadOpensANewerApkInABrowser() throws Exception {
        // With checkActivities(true), startActivity fails for an intent that no registered
        // activity resolves, so only the browse intent added below can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse(APK), new ResolveInfo());
        // The destination "apk" shows that the plugin opened the link itself rather than the
        // download page.
        assertEquals("apk", resolved(call("openDownload", "{\"url\":\"" + APK + "\",\"build\":132}")).getString("destination"));
        assertTrue(browse(APK).filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void openDownloadFallsBackToTheDownloadPageWhenNothingTakesTheApk() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true);
        // Only the download page resolves here, so opening the APK link fails and the plugin falls
        // back to the website.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse(AppUpdatePolicy.DOWNLOAD_PAGE_URL), new ResolveInfo());
        assertEquals("website", resolved(call("openDownload", "{\"url\":\"" + APK + "\",\"build\":132}")).getString("destination"));
        assertTrue(browse(AppUpdatePolicy.DOWNLOAD_PAGE_URL).filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void openDownloadRejectsAMismatchedOldOrMissingBuild() throws Exception {
        // The three calls are: a declared build that differs from the one in the link; a link and
        // build both equal to the installed 131; and a call with no build at all.
        String[] calls = {
            "{\"url\":\"" + APK + "\",\"build\":133}",
            "{\"url\":\"" + APK.replace("-132-", "-131-") + "\",\"build\":131}",
            "{\"url\":\"" + APK + "\"}"};
        for (String data : calls) {
            assertEquals("UPDATE_DOWNLOAD_INVALID", rejection(call("openDownload", data)));
        }
        // None of the rejected calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appResumedReachesThePageOnEveryResume() {
        AtomicInteger heard = new AtomicInteger();
        activity.getBridge().getPlugin("AppUpdate").addListener("appResumed", data -> heard.incrementAndGet());
        // The resume done during setup happened before the listener was added, so each of the two
        // pause and resume cycles counts once, giving 2.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(2, heard.get());
    }

    @Test
    public void policyAcceptsOnlyWholeBuildsAndExactNewerLinks() {
        // parseBuild returns a Long only for a whole number. Both 3.5 and the string "3" give
        // null.
        assertEquals(Long.valueOf(3), AppUpdatePolicy.parseBuild(3.0));
        assertNull(AppUpdatePolicy.parseBuild(3.5));
        assertNull(AppUpdatePolicy.parseBuild("3"));
        // Each link differs from APK in one way: a longer host, an 11-character hash, an uppercase
        // hash, or a long query string.
        assertFalse(AppUpdatePolicy.allowsDownload(APK.replace("updates.example", "updates.example.net"), 132, 131));
        assertFalse(AppUpdatePolicy.allowsDownload(APK.replace("0123456789ab", "0123456789a"), 132, 131));
        assertFalse(AppUpdatePolicy.allowsDownload(APK.replace("0123456789ab", "0123456789AB"), 132, 131));
        assertFalse(AppUpdatePolicy.allowsDownload(APK + "?" + "x".repeat(300), 132, 131));
    }

    private static Intent browse(String url) {
        // The tests compare intents with filterEquals, so the action, the data and the BROWSABLE
        // category must all match what the plugin builds.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
