/*
 * Holds the update endpoints and the checks openDownload applies: parseBuild turns a JSON number
 * into a positive whole build or null, and allowsDownload accepts only a newer build whose URL
 * fits the APK pattern and names that same build.
 */
package com.solbetec.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUpdatePolicy {
    public static final String MANIFEST_URL = "https://updates.example/app-test/android-release.json";
    public static final String DOWNLOAD_PAGE_URL = "https://updates.example/download/";

    /**
     * Group 1 captures the build from the file name and cannot start with zero.
     */
    private static final Pattern DOWNLOAD = Pattern.compile(
        "https://updates\\.example/app-test/downloads/" +
        "app-android-[0-9]+\\.[0-9]+\\.[0-9]+-" +
        "([1-9][0-9]*)-[a-f0-9]{12}\\.apk");

    public static Long parseBuild(Object value) {
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number) ||
            number < 1 || number > 2_100_000_000 || number != Math.rint(number)) {
            return null;
        }
        return (long) number;
    }

    public static boolean allowsDownload(String url, long build, long installedBuild) {
        if (url == null || url.length() > 300) return false;
        if (build <= installedBuild || build > 2_100_000_000L) return false;
        Matcher match = DOWNLOAD.matcher(url);
        if (!match.matches()) return false;
        try {
            // The captured digits may exceed the long range, which is caught as
            // NumberFormatException.
            return Long.parseLong(match.group(1)) == build;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private AppUpdatePolicy() {}
}
