/*
 * Runs each test under Robolectric, with TerminalActivity built by an ActivityController, and
 * gives helpers to type, press key-bar buttons by tag, read visible rows and work the latest
 * dialog. Background work is awaited by polling under a timeout while draining the main looper.
 * sshHost starts a loopback Apache SSHD server and saves a host row pointing at it. Live sessions
 * are ended after each test.
 */
package com.obvaria.maxtermius;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jackpal.androidterm.emulatorview.EmulatorView;

import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.shell.InvertedShell;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts TerminalActivity as the launcher does, with the update check held off the fixed address. */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected SshServer sshd;
    protected ActivityController<TerminalActivity> controller;

    @Before public void holdOffUpdateCheck() {
        // A last_check of now holds off the fetch at start, as UpdateCheckerTest shows by seeing
        // no second fetch; that test sets it back to 0 to force one.
        app.getSharedPreferences("maxtermius_update", 0).edit().putLong("last_check", System.currentTimeMillis()).commit();
    }

    @After public void endSessions() throws Exception {
        // Ending each live session disconnects its SSH channel or destroys its shell process
        // before the next test starts.
        for (SessionManager.Info i : SessionManager.list()) i.session.finish();
        if (sshd != null) sshd.stop(true);
    }

    protected TerminalActivity start(Intent intent) {
        controller = Robolectric.buildActivity(TerminalActivity.class, intent.setClass(app, TerminalActivity.class));
        // setup takes the activity through create, start, resume and visible, as a launch would.
        return controller.setup().get();
    }

    protected TerminalActivity startConnected(Intent intent) throws Exception {
        TerminalActivity a = start(intent);
        // Sessions open on a background thread, so this waits for the status to read Connected.
        await(() -> text(a, R.id.termStatus).equals("● Connected"));
        return a;
    }

    /** Saves a host on a loopback SSH server running /bin/sh, with the given password. */
    protected long sshHost(String password) throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which getPort reads back when the host is
        // saved.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // The password argument only changes what the saved host sends; the server always expects
        // "secret".
        sshd.setPasswordAuthenticator((u, p, s) -> p.equals("secret"));
        sshd.setShellFactory(new ProcessShellFactory() {
            @Override protected InvertedShell createInvertedShell(ChannelSession channel) {
                return new ProcessShell("/bin/sh") { // turns Enter's \r into \n, as a real pty does
                    @Override protected Map<PtyMode, Integer> resolveShellTtyOptions(Map<PtyMode, Integer> m) {
                        return Map.of(PtyMode.ICRNL, 1);
                    }
                };
            }
        });
        sshd.start();
        ContentValues v = new ContentValues();
        v.put("hostname", "127.0.0.1");
        v.put("port", sshd.getPort());
        v.put("username", "me");
        v.put("password", password);
        // The row id returned by insert is what tests pass as the host id extra.
        return new HostStore(app).getWritableDatabase().insert("hosts", null, v);
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Checks every 20 ms for up to 15 seconds, running the main looper each pass so callbacks
     * posted from background threads are delivered; past the deadline the test fails with "timed
     * out".
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    protected static String text(TerminalActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static EmulatorView view(TerminalActivity a) { return a.findViewById(R.id.terminalView); }

    protected static String screen(TerminalActivity a) { return String.join("\n", view(a).visibleRows()); }

    /** Types text on the soft keyboard, then Enter. */
    protected static void command(TerminalActivity a, String line) {
        view(a).onCreateInputConnection(new EditorInfo()).commitText(line, 1);
        view(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    protected static void key(TerminalActivity a, String tag) {
        // Buttons are found by their tag under the key bar, the same tag a KeyButton passes as its
        // key.
        a.findViewById(R.id.keyBarRoot).findViewWithTag(tag).performClick();
    }

    protected static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    protected static String title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected static void click(View button) {
        button.performClick();
        // Idling after the click runs the work the click posted before the caller asserts.
        idle();
    }

    protected static void pick(int row) {
        shadowOf(dialog().getListView()).performItemClick(row);
        idle();
    }
}
