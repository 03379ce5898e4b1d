package com.obvaria.maxtermius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The terminal screen's own jobs, on a local shell. */
public class TerminalActivityTest extends TerminalTestBase {

    @Test public void startOpensLocalShellThatRunsTypedCommand() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        assertEquals("Local Shell", text(a, R.id.termTitle));
        assertEquals("1 ▾", text(a, R.id.termSessions));
        command(a, "echo $((6*7))");
        await(() -> screen(a).contains("42"));
    }

    @Test public void keyBarWritesKeysScrollsAndShowsKeyboard() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        String sent = "\t\u001b[Z\u001b\n\u001b\n\u001b[A\u001b[B\u001b[D\u001b[C\u001b[H\u001b[F\u001b[5~\u001b[6~\u0003|/-~\u0003";
        command(a, "echo ready; head -c " + sent.length() + " | od -An -tx1; seq 1 100");
        await(() -> screen(a).contains("ready"));
        for (String k : "tab shifttab esc enter shiftenter up down left right home end pgup pgdn ctrlc | / - ~ ctrlonce".split(" ")) key(a, k);
        view(a).onCreateInputConnection(new EditorInfo()).commitText("c", 1);
        StringBuilder hex = new StringBuilder();
        for (char c : sent.toCharArray()) hex.append(String.format(" %02x", (int) c));
        await(() -> screen(a).contains("100"));

        key(a, "scrollup");
        assertFalse(screen(a).contains("100"));
        key(a, "scrolldown");
        assertTrue(screen(a).contains("100"));
        key(a, "scrolltop");
        assertTrue(screen(a).startsWith("ready"));
        assertTrue(String.join("", view(a).visibleRows()).contains(hex));
        key(a, "scrollbot");
        assertTrue(screen(a).contains("100"));

        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        imm.hideSoftInputFromWindow(view(a).getWindowToken(), 0);
        key(a, "kbd");
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test public void pasteSendsClipboardText() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "echo $((2+3))pasted\n"));
        key(a, "paste");
        await(() -> screen(a).contains("5pasted"));
    }

    @Test public void fontSizeStaysWithinBoundsAndIsKept() throws Exception {
        key(startConnected(new Intent()), "fontplus");
        SharedPreferences term = app.getSharedPreferences("term", 0);
        assertEquals(13, term.getInt("font_sp", 0));
        TerminalActivity a = startConnected(new Intent());
        key(a, "fontplus");
        assertEquals(14, term.getInt("font_sp", 0));
        for (int i = 0; i < 20; i++) key(a, "fontplus");
        assertEquals(24, term.getInt("font_sp", 0));
        for (int i = 0; i < 30; i++) key(a, "fontminus");
        assertEquals(6, term.getInt("font_sp", 0));
    }

    @Test public void themeCyclesAndIsKept() throws Exception {
        key(startConnected(new Intent()), "theme");
        assertEquals("Theme: Prime Gold", ShadowToast.getTextOfLatestToast());
        TerminalActivity a = startConnected(new Intent());
        key(a, "theme");
        assertEquals("Theme: Classic Green", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 6; i++) key(a, "theme");
        assertEquals("Theme: Obsidian", ShadowToast.getTextOfLatestToast());
    }

    @Test public void copySelectionPutsDraggedRowsOnClipboard() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        command(a, "echo copied; echo more");
        await(() -> screen(a).contains("more"));
        key(a, "copysel");
        view(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1, 0));
        assertEquals("copied", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(view(a).getSelectingText());
    }

    @Test public void backWithSessionsRunningSaysSoAndFinishes() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        a.onBackPressed();
        assertEquals("Sessions still running — reopen from the host list", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test public void snippetsAreSavedRunAndDeleted() throws Exception {
        TerminalActivity a = startConnected(new Intent());
        key(a, "snippets");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        pick(0);
        saveSnippet("", "echo nothing\n");
        key(a, "snippets");
        pick(0);
        saveSnippet("Answer", "echo $((6*7))\n");

        TerminalActivity b = startConnected(new Intent());
        key(b, "snippets");
        assertEquals("Answer", dialog().getListView().getAdapter().getItem(0));
        pick(0);
        await(() -> screen(b).contains("42"));
        key(b, "snippets");
        click(dialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        pick(0);
        assertTrue(new HostStore(app).listSnippets().isEmpty());
    }

    private static void saveSnippet(String name, String command) {
        ViewGroup box = (ViewGroup) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText(name);
        ((EditText) box.getChildAt(1)).setText(command);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
