/*
 * Exposes three update operations to the web layer: reading the installed package's version and
 * build number, fetching the release manifest JSON on a background thread, and opening an APK
 * download link in a browser. Before launching anything, openDownload has AppUpdatePolicy check
 * the requested build against the installed build. If no activity handles the APK link, it falls
 * back to the policy's download page. Each call ends once, in resolve or reject with a fixed error
 * code. The plugin also sends an appResumed event on every resume and stops its background
 * executor on destroy.
 */
package com.solbetec.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * A single worker thread keeps manifest fetches off the calling thread and runs overlapping
     * getRelease calls one after another; handleOnDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Looks up this app's own package through the package manager; callers map a failed lookup to
     * UPDATE_INSTALLED_UNKNOWN.
     */
    private PackageInfo installed() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    }

    /**
     * From API 28 the long version code is read, which also carries the major part; older releases
     * only expose the int versionCode field.
     */
    private long buildNumber(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    @PluginMethod
    public void getInstalledInfo(PluginCall call) {
        try {
            PackageInfo info = installed();
            JSObject result = new JSObject();
            result.put("packageName", info.packageName);
            result.put("version", info.versionName);
            result.put("build", buildNumber(info));
            call.resolve(result);
        } catch (Exception ignored) {
            call.reject("无法读取已安装版本", "UPDATE_INSTALLED_UNKNOWN");
        }
    }

    @PluginMethod
    public void getRelease(PluginCall call) {
        // The call is resolved or rejected from the worker thread, after the blocking network
        // read.
        executor.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                // A millisecond timestamp makes each request URL differ, so a copy cached by URL
                // is not reused, on top of the no-cache header and setUseCaches(false).
                connection = (HttpsURLConnection) new URL(AppUpdatePolicy.MANIFEST_URL + "?t=" + System.currentTimeMillis()).openConnection();
                // Redirects are not followed, so a 3xx answer fails the status check instead of
                // fetching from another location.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new Exception("status");
                String type = connection.getContentType();
                if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw new Exception("type");
                // getContentLength returns -1 when the length is unknown, which passes this check;
                // the read loop therefore enforces the same 64 KiB cap on the bytes actually
                // received.
                if (connection.getContentLength() > 64 * 1024) throw new Exception("size");
                // A 10 second budget for the whole body, separate from the 6 second per-read
                // timeout, stops a server that trickles bytes slowly; it is checked only after
                // each read returns.
                long deadline = SystemClock.elapsedRealtime() + 10_000;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Example: after 61,440 bytes, a 4,096-byte read reaches exactly 65,536
                        // and is kept, but any further byte aborts.
                        if (output.size() + count > 64 * 1024 || SystemClock.elapsedRealtime() > deadline) throw new Exception("limit");
                        output.write(buffer, 0, count);
                    }
                    JSObject result = new JSObject();
                    // The body is decoded as UTF-8 and parsed as a JSON object; malformed JSON or
                    // a top-level array throws and ends in the same rejection.
                    result.put("manifest", new JSObject(output.toString(StandardCharsets.UTF_8.name())));
                    call.resolve(result);
                }
            } catch (Exception ignored) {
                call.reject("暂时无法检查更新，请稍后重试", "UPDATE_CHECK_FAILED");
            } finally {
                // Runs on success and on failure to release the connection.
                if (connection != null) connection.disconnect();
            }
        });
    }

    @PluginMethod
    public void openDownload(PluginCall call) {
        String url = call.getString("url");
        // opt returns the raw JSON value, so a string such as "132" is not a Number and gives
        // null.
        Long build = AppUpdatePolicy.parseBuild(call.getData().opt("build"));
        try {
            // Both the URL and the build must pass before the UI is touched; an unreadable
            // installed build is reported separately below.
            if (build == null || !AppUpdatePolicy.allowsDownload(url, build, buildNumber(installed()))) {
                call.reject("更新地址或版本不正确", "UPDATE_DOWNLOAD_INVALID");
                return;
            }
        } catch (Exception ignored) {
            call.reject("无法读取已安装版本", "UPDATE_INSTALLED_UNKNOWN");
            return;
        }
        Activity activity = getActivity();
        // Activity state is checked here and again inside the runnable, because the activity can
        // begin finishing before the posted code runs.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            call.reject("页面暂不可用，请返回应用后重试", "UPDATE_ACTIVITY_UNAVAILABLE");
            return;
        }
        try {
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    call.reject("页面暂不可用，请返回应用后重试", "UPDATE_ACTIVITY_UNAVAILABLE");
                    return;
                }
                try {
                    openBrowser(activity, url);
                    opened(call, "apk");
                } catch (ActivityNotFoundException ignored) {
                    try {
                        openBrowser(activity, AppUpdatePolicy.DOWNLOAD_PAGE_URL);
                        opened(call, "website");
                    } catch (ActivityNotFoundException ignoredAgain) {
                        call.reject("未找到可用浏览器", "UPDATE_BROWSER_UNAVAILABLE");
                    } catch (SecurityException ignoredAgain) {
                        call.reject("系统阻止打开浏览器", "UPDATE_BROWSER_BLOCKED");
                    } catch (RuntimeException ignoredAgain) {
                        call.reject("暂时无法打开更新页面", "UPDATE_OPEN_FAILED");
                    }
                } catch (SecurityException ignored) {
                    call.reject("系统阻止打开浏览器", "UPDATE_BROWSER_BLOCKED");
                } catch (RuntimeException ignored) {
                    call.reject("暂时无法打开更新页面", "UPDATE_OPEN_FAILED");
                }
            });
        } catch (RuntimeException ignored) {
            call.reject("页面暂不可用，请返回应用后重试", "UPDATE_ACTIVITY_UNAVAILABLE");
        }
    }

    private void openBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // CATEGORY_BROWSABLE limits matching to activities that declare they can be opened from a
        // link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        activity.startActivity(intent);
    }

    private void opened(PluginCall call, String destination) {
        JSObject result = new JSObject();
        result.put("destination", destination);
        call.resolve(result);
    }

    @Override
    protected void handleOnResume() {
        // Sends an empty payload every time the host activity resumes.
        notifyListeners("appResumed", new JSObject());
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow drops queued fetches and tries to interrupt one in progress.
        executor.shutdownNow();
    }
}
