package com.obvaria.maxtermius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class TerminalActivityTest extends TerminalTestBase {

    @Test public void startOpensLocalShellThatRunsTypedCommand() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        assertEquals("Local Shell", text(a, R.id.termTitle));
        assertEquals("1 ▾", text(a, R.id.termSessions));
        command(a, "echo $((6*7))");
        await(() -> screen(a).contains("42"));
        System.out.println("H=" + view(a).getHeight() + " rows=" + view(a).visibleRows());
    }

    @Test public void sshSessionRunsCommand() throws Exception {
        long id = sshHost("secret");
        TerminalActivity a = startConnected(new Intent().putExtra(TerminalActivity.EXTRA_HOST_ID, id));
        assertEquals("me@127.0.0.1", text(a, R.id.termTitle));
        command(a, "echo $((6*7))");
        await(() -> screen(a).contains("42"));
    }
}
