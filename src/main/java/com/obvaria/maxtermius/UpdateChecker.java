/*
 * Checks a remote JSON endpoint for a newer build and offers it in a dialog. check runs on the
 * main thread and applies an hourly cooldown kept in shared preferences. It then hands the fetch
 * to a background thread and posts the parsed result back to the main looper. There it is filtered
 * against this build's code and any skipped version before showUpdateDialog runs. The static
 * dialogShowing field stops a second dialog from stacking while one is up.
 */
package com.obvaria.maxtermius;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UpdateChecker {

    private static final String PREFS_NAME = "maxtermius_update";
    private static final String KEY_LAST_CHECK = "last_check";
    private static final String KEY_SKIPPED = "skipped_version";
    private static final String KEY_URL = "update_url";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour between network checks.
     */
    private static final long CHECK_COOLDOWN_MS = 60 * 60 * 1000L;

    /**
     * A single worker thread, so overlapping fetches run one after another.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private static Activity dialogShowing = null; // the activity whose update dialog is up

    public static void check(final Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // An activity destroyed without dismissing its dialog does not block new checks.
        if (dialogShowing != null && !dialogShowing.isDestroyed()) return;

        long now = System.currentTimeMillis();
        long lastCheck = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).getLong(KEY_LAST_CHECK, 0);
        // With no stored time the default 0 makes the gap huge, so the first check proceeds.
        if (now - lastCheck < CHECK_COOLDOWN_MS) return;

        // The time is saved before fetching, so a failed fetch still counts and the next try waits
        // the full hour.
        activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_CHECK, now).apply();

        EXECUTOR.execute(() -> {
            UpdateInfo updateInfo = fetchUpdateInfo(activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                    .getString(KEY_URL, "https://updates.example/update.json"));

            new Handler(Looper.getMainLooper()).post(() -> {
                // The activity may have closed while the fetch was running.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (updateInfo == null) return;
                // 16 is the version code of this build
                if (updateInfo.versionCode <= 16) return;

                int skipped = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                        .getInt(KEY_SKIPPED, 0);
                // The default 0 lets any version above this build through; skipping 20 hides 20
                // and below, but 21 shows again.
                if (updateInfo.versionCode <= skipped) return;

                showUpdateDialog(activity, updateInfo);
            });
        });
    }

    private static UpdateInfo fetchUpdateInfo(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "MaxTermius/1.0");

            int code = conn.getResponseCode();
            // Any status outside 200 to 299, such as 404, yields null, which check treats as no
            // update.
            if (code < 200 || code >= 300) return null;

            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            // Missing fields take defaults; a missing versionCode becomes 0, which the build
            // comparison rejects.
            JSONObject json = new JSONObject(sb.toString());
            UpdateInfo info = new UpdateInfo();
            info.versionCode = json.optInt("versionCode", 0);
            info.versionName = json.optString("versionName", "");
            info.downloadUrl = json.optString("downloadUrl", "");
            info.releaseNotes = json.optString("releaseNotes", "");
            info.force = json.optBoolean("force", false);
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void showUpdateDialog(final Activity activity, final UpdateInfo info) {
        // This blocks stacked dialogs from repeated check calls. The dismiss listener clears it, and a
        // destroyed activity no longer counts.
        dialogShowing = activity;

        StringBuilder message = new StringBuilder();
        message.append("A new version of MaxTermius is available:\n");
        message.append("Current: 3.7.0\n");
        // Without a versionName the code is shown, so versionCode 17 gives "Latest: v17".
        message.append("Latest: ").append(info.versionName.isEmpty() ? "v" + info.versionCode : info.versionName);
        if (!info.releaseNotes.isEmpty()) {
            message.append("\n\n").append(info.releaseNotes);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Update Available")
                .setMessage(message.toString())
                .setCancelable(!info.force)
                .setPositiveButton("Download", (dialog, which) -> openDownload(activity, info.downloadUrl))
                .setOnDismissListener(d -> dialogShowing = null);

        // A forced update offers only Download and cannot be cancelled with back, an outside tap
        // or Download itself.
        if (!info.force) {
            // A null listener just dismisses, which fires the dismiss listener that clears
            // dialogShowing.
            builder.setNegativeButton("Later", null);
            // The skipped code is saved on click and takes effect from the next check.
            builder.setNeutralButton("Skip this version", (dialog, which) -> {
                activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                        .edit().putInt(KEY_SKIPPED, info.versionCode).apply();
            });
        }

        AlertDialog dialog = builder.show();
        // getButton works only after show; this listener replaces the builder's and skips its
        // automatic dismiss.
        if (info.force) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> openDownload(activity, info.downloadUrl));
    }

    private static void openDownload(Activity activity, String downloadUrl) {
        // Parsing fills a missing downloadUrl with an empty string, which lands here.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            Toast.makeText(activity, "Download link unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No browser found to open download link", Toast.LENGTH_SHORT).show();
        }
    }

    private static class UpdateInfo {
        int versionCode;
        String versionName;
        String downloadUrl;
        String releaseNotes;
        boolean force;
    }
}
