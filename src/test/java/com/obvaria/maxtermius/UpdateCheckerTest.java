/*
 * Serves the update feed from a local HTTP server whose address goes into the app's update_url
 * preference, and counts how often it is fetched. Each check forces a fresh fetch, starts the
 * activity, waits for that fetch and returns the dialog left showing. The tests cover an offered
 * update, a forced one, and an answer that brings no offer.
 */
package com.obvaria.maxtermius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The update check at start, against a feed on 127.0.0.1. */
public class UpdateCheckerTest extends TerminalTestBase {
    private HttpServer feed;
    /**
     * Incremented on the server's thread after each response is written, so waiting on it means
     * the answer has been sent.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * status and body are set on the test thread and read on the server thread.
     */
    private volatile int status = 200;
    private volatile String body;

    @Before public void startFeed() throws Exception {
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
            fetches.incrementAndGet();
        });
        feed.start();
        // A last_check of 0 undoes the base class hold-off, so the first start fetches.
        app.getSharedPreferences("maxtermius_update", 0).edit().putLong("last_check", 0)
                .putString("update_url", "http://127.0.0.1:" + feed.getAddress().getPort() + "/").commit();
    }

    @After public void stopFeed() { feed.stop(0); }

    /** Starts the app on a fresh check and returns the dialog it shows, or null. */
    private AlertDialog check(String json) throws Exception {
        body = json;
        app.getSharedPreferences("maxtermius_update", 0).edit().putLong("last_check", 0).commit();
        int before = fetches.get();
        start(new Intent());
        await(() -> fetches.get() > before);
        // The pause lets the app read the answer and post its dialog; idle then shows it.
        Thread.sleep(300);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test public void newerVersionIsOfferedDownloadedAndSkipped() throws Exception {
        // Version code 17 is offered while 16 is not, as the last test shows.
        String feed = "{\"versionCode\":17,\"versionName\":\"3.8.0\",\"releaseNotes\":\"Faster\",\"downloadUrl\":\"http://127.0.0.1/m.apk\"}";
        AlertDialog d = check(feed);
        assertEquals("Update Available", shadowOf(d).getTitle());
        assertEquals("A new version of MaxTermius is available:\nCurrent: 3.7.0\nLatest: 3.8.0\n\nFaster", shadowOf(d).getMessage());
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/m.apk", view.getDataString());

        // Without resetting last_check, this start makes no request and the count stays 1.
        start(new Intent());
        Thread.sleep(300);
        assertEquals(1, fetches.get());
        check(feed);
        controller.destroy(); // as on rotation, with the dialog still up
        // The neutral button skips this version, so the same feed brings no dialog afterwards.
        click(check(feed).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertNull(check(feed));
    }

    @Test public void forcedUpdateOffersOnlyDownload() throws Exception {
        AlertDialog d = check("{\"versionCode\":18,\"force\":true}");
        // With no versionName, the latest version shows as v followed by the code.
        assertEquals("A new version of MaxTermius is available:\nCurrent: 3.7.0\nLatest: v18", shadowOf(d).getMessage());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        // With no downloadUrl, the download button only shows a toast, and the forced dialog stays
        // up.
        assertEquals("Download link unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        controller.destroy();
    }

    @Test public void noOfferForSameVersionOrFailedAnswer() throws Exception {
        assertNull(check("{\"versionCode\":16}"));
        status = 500;
        // A 500 answer brings no offer even for a newer version code.
        assertNull(check("{\"versionCode\":17}"));
    }
}
