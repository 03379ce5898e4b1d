/*
 * Drives TerminalActivity through multi-session cases on local shells and a loopback SSH host,
 * checking status labels, toasts, dialog rows and the SessionManager register. Network loss and
 * return are simulated by calling the registered callback directly, with the main looper run by
 * hand in between.
 */
package com.obvaria.maxtermius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** SSH and local sessions side by side: opening, failing, switching, ending and reconnecting. */
public class SessionTest extends TerminalTestBase {

    private Intent onHost(long id) { return new Intent().putExtra(TerminalActivity.EXTRA_HOST_ID, id); }

    /**
     * Reads the latest dialog's list items as strings, in row order.
     */
    private static List<String> rows() {
        ListAdapter adapter = dialog().getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    private static void addSession(TerminalActivity a, int count) throws Exception {
        a.findViewById(R.id.termAddSession).performClick();
        // The sessions button shows the count followed by ▾, so waiting for "2 ▾" waits for the
        // second session to open.
        await(() -> text(a, R.id.termSessions).equals(count + " ▾"));
    }

    @Test public void sshHostSessionRunsCommand() throws Exception {
        TerminalActivity a = startConnected(onHost(sshHost("secret")));
        assertEquals("me@127.0.0.1", text(a, R.id.termTitle));
        command(a, "echo $((6*7))");
        await(() -> screen(a).contains("42"));
    }

    @Test public void failedConnectionShowsErrorAndFinishesOnOk() throws Exception {
        // The loopback server accepts only "secret", so this host's connection fails
        // authentication.
        TerminalActivity a = start(onHost(sshHost("wrong")));
        await(() -> text(a, R.id.termStatus).equals("● Failed"));
        assertEquals("Connection failed", title());
        // Only non-emptiness is checked, since the message is the error text from the SSH
        // connection.
        assertFalse(((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString().isEmpty());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
    }

    @Test public void unknownHostToastsAndFinishes() {
        // No host has been saved in this test, so id 99 finds nothing.
        TerminalActivity a = start(onHost(99));
        assertEquals("Host not found", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test public void addOpensAnotherSessionOnCurrentHost() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        command(a, "echo first");
        await(() -> screen(a).contains("first"));
        addSession(a, 2);
        assertEquals("Opening new Local Shell session…", ShadowToast.getTextOfLatestToast());
        // The new session is now on screen, so the first session's output is no longer visible.
        assertFalse(screen(a).contains("first"));
    }

    @Test public void longPressPicksHostForNewSession() throws Exception {
        long id = sshHost("secret");
        TerminalActivity a = startConnected(new Intent());
        a.findViewById(R.id.termAddSession).performLongClick();
        // Local Shell comes first and saved hosts follow, so row 1 is the SSH host.
        assertEquals(List.of("Local Shell", "me@127.0.0.1"), rows());
        pick(1);
        await(() -> text(a, R.id.termTitle).equals("me@127.0.0.1"));
        assertEquals("2 ▾", text(a, R.id.termSessions));
    }

    @Test public void switcherListsSessionsSwitchesAndOpensNew() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        command(a, "echo one");
        await(() -> screen(a).contains("one"));
        addSession(a, 2);
        a.findViewById(R.id.termSessions).performClick();
        assertEquals("Sessions (2 running)", title());
        // Both sessions are listed, the shown one marked ▶, then two new-session rows; once a
        // third session exists, the other-host row moves to index 4.
        assertEquals(List.of("●  Local Shell (1)", "▶  Local Shell (2)", "＋  New session — Local Shell",
                "＋  New session — other host…"), rows());
        // Row 0 is the first session, whose "one" output comes back on screen.
        pick(0);
        assertTrue(screen(a).contains("one"));
        key(a, "sessions");
        // Row 2 is "New session — Local Shell", which raises the count to three.
        pick(2);
        await(() -> text(a, R.id.termSessions).equals("3 ▾"));
        key(a, "sessions");
        pick(4);
        assertEquals("New session on…", title());
    }

    @Test public void reattachShowsLiveSessionOrOpensNew() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        long sid = SessionManager.list().get(0).id;
        command(a, "echo kept");
        await(() -> screen(a).contains("kept"));
        TerminalActivity b = start(new Intent().putExtra(TerminalActivity.EXTRA_SESSION_ID, sid));
        assertTrue(screen(b).contains("kept"));
        assertEquals("1 ▾", text(b, R.id.termSessions));
        // Ending the session drops it from the register, so starting with the same id has to open
        // a fresh session under a new id.
        SessionManager.get(sid).finish();
        startConnected(new Intent().putExtra(TerminalActivity.EXTRA_SESSION_ID, sid));
        assertNotEquals(sid, SessionManager.list().get(0).id);
    }

    @Test public void endedSessionSwitchesToAnotherOrFinishes() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        addSession(a, 2);
        // Ending the first session from outside leaves the activity connected on the second.
        SessionManager.list().get(0).session.finish();
        await(() -> text(a, R.id.termSessions).equals("1 ▾"));
        assertEquals("● Connected", text(a, R.id.termStatus));
        addSession(a, 2);
        // exit ends the shown session while another runs, so the activity switches to it; the next
        // exit ends the last one and the activity finishes.
        command(a, "exit");
        await(() -> "Session ended — switched to another".equals(ShadowToast.getTextOfLatestToast()));
        command(a, "exit");
        await(a::isFinishing);
        assertEquals("● Disconnected", text(a, R.id.termStatus));
    }

    @Test public void closeAsksThenEndsSession() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        a.findViewById(R.id.termClose).performClick();
        assertEquals("Close session?", title());
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // Cancelling leaves the one session running.
        assertEquals(1, SessionManager.liveCount());
        a.findViewById(R.id.termClose).performClick();
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        await(a::isFinishing);
    }

    private ConnectivityManager.NetworkCallback network(TerminalActivity a) {
        // The Robolectric shadow records registered network callbacks, and the first one recorded
        // is taken.
        return shadowOf(a.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
    }

    @Test public void networkReturnReconnectsUnderSameId() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        long sid = SessionManager.list().get(0).id;
        ConnectivityManager.NetworkCallback net = network(a);
        Network n = ShadowNetwork.newInstance(1);
        // Losing and regaining the network while the session is still alive only flips the status,
        // with no reconnect.
        net.onLost(n);
        idle();
        assertEquals("● Offline", text(a, R.id.termStatus));
        net.onAvailable(n);
        idle();
        assertEquals("● Connected", text(a, R.id.termStatus));

        for (int i = 0; i < 2; i++) { // a reconnect that works starts the count again
            net.onLost(n);
            // Ending the session while offline must not finish the activity; it waits for the
            // network.
            SessionManager.get(sid).finish();
            idle();
            assertEquals("● Offline", text(a, R.id.termStatus));
            assertFalse(a.isFinishing());
            net.onAvailable(n);
            // Running a single task catches the status before the reconnect attempt completes.
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals("● Reconnecting… (1/3)", text(a, R.id.termStatus));
            await(() -> text(a, R.id.termStatus).equals("● Connected"));
        }
        // The reconnected session took the old one's place under the same id.
        assertEquals(sid, SessionManager.list().get(0).id);
        controller.destroy();
        // Destroying the activity must leave no network callback registered.
        assertTrue(shadowOf(a.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test public void reconnectGivesUpAfterThreeFailedTries() throws Exception {
        TerminalActivity a = startConnected(onHost(sshHost("secret")));
        ConnectivityManager.NetworkCallback net = network(a);
        Network n = ShadowNetwork.newInstance(1);
        net.onLost(n);
        SessionManager.list().get(0).session.finish();
        // With the server stopped, every reconnect attempt fails.
        sshd.stop(true);
        idle();
        // Each return of the network spends one try and ends in "Reconnect failed"; the fourth
        // return, after three failures, only brings the give-up toast.
        for (int i = 0; i < 3; i++) {
            net.onAvailable(n);
            idle();
            await(() -> text(a, R.id.termStatus).equals("● Reconnect failed"));
            net.onLost(n);
        }
        net.onAvailable(n);
        idle();
        assertEquals("Could not reconnect after 3 tries", ShadowToast.getTextOfLatestToast());
    }
}
