package com.obvaria.maxtermius;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import jackpal.androidterm.emulatorview.ColorScheme;
import jackpal.androidterm.emulatorview.EmulatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-session terminal screen. Each session (SSH or local shell) is
 * registered in {@link SessionManager}. Supports multiple concurrent sessions,
 * session switching and reconnecting when the network comes back.
 */
public class TerminalActivity extends AppCompatActivity implements SessionManager.Listener {

    private static final String[] THEME_NAMES = {"Obsidian","Prime Gold","Classic Green","Amber","Dracula","Solarized Dark","Monokai","Ocean"};
    private static final ColorScheme[] THEMES = {
        new ColorScheme(0xFFB4B4B4, 0xFF000000, 0xFF000000, 0xFF6C5CE7), // Obsidian
        new ColorScheme(0xFF00FF7F, 0xFF0A0A0D, 0xFF14110A, 0xFFF5C518), // Prime Gold
        new ColorScheme(0xFF00FF00, 0xFF000000, 0xFF000000, 0xFF00FF00), // Classic Green
        new ColorScheme(0xFFFFB000, 0xFF100800, 0xFF100800, 0xFFFFB000), // Amber
        new ColorScheme(0xFFF8F8F2, 0xFF282A36, 0xFF282A36, 0xFFBD93F9), // Dracula
        new ColorScheme(0xFF839496, 0xFF002B36, 0xFF002B36, 0xFF93A1A1), // Solarized Dark
        new ColorScheme(0xFFF8F8F2, 0xFF272822, 0xFF272822, 0xFFA6E22E), // Monokai
        new ColorScheme(0xFF8BE9FD, 0xFF0B1622, 0xFF0B1622, 0xFF8BE9FD), // Ocean
    };

    private EmulatorView termView;
    private TextView statusView, titleView, sessionsBtn;

    private HostStore store;
    private NetworkMonitor networkMonitor;

    private Host host;
    private SshTermSession session;
    private int themeIdx = 0;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean closing = false;
    private int fontSp = 12;

    private long sessionId = 0;
    private long hostId = -1;

    private boolean networkLost = false;
    private int reconnectAttempt = 0;
    private static final int MAX_RECONNECT_ATTEMPTS = 3;

    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_HOST_ID    = "host_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);
        UpdateChecker.check(this);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        store = new HostStore(this);
        networkMonitor = new NetworkMonitor(this);

        termView    = findViewById(R.id.terminalView);
        statusView  = findViewById(R.id.termStatus);
        titleView   = findViewById(R.id.termTitle);
        sessionsBtn = findViewById(R.id.termSessions);

        termView.setDensity(getResources().getDisplayMetrics());
        fontSp = getSharedPreferences("term", MODE_PRIVATE).getInt("font_sp", 12);
        themeIdx = getSharedPreferences("term", MODE_PRIVATE).getInt("theme_idx", 0);
        if (themeIdx < 0 || themeIdx >= THEMES.length) themeIdx = 0;

        findViewById(R.id.termClose).setOnClickListener(v -> confirmClose());
        sessionsBtn.setOnClickListener(v -> showSessionSwitcher());
        View addBtn = findViewById(R.id.termAddSession);
        addBtn.setOnClickListener(v -> newSessionOnCurrentHost());
        addBtn.setOnLongClickListener(v -> { showHostPickerForNew(); return true; });

        bindKeyBar();

        SessionManager.setListener(this);

        networkMonitor.setListener(new NetworkMonitor.Listener() {
            @Override public void onNetworkAvailable() {
                if (networkLost) { networkLost = false; ui.post(() -> onNetworkRestored()); }
            }
            @Override public void onNetworkLost() {
                networkLost = true;
                ui.post(() -> setStatus("Offline", 0xFFD29922));
            }
        });

        long requestedHostId = getIntent().getLongExtra(EXTRA_HOST_ID, -1);
        Host requestedHost = requestedHostId >= 0 ? store.getHost(requestedHostId) : null;
        if (requestedHostId >= 0 && requestedHost == null) { Toast.makeText(this, "Host not found", Toast.LENGTH_SHORT).show(); finish(); return; }

        long requestedSessionId = getIntent().getLongExtra(EXTRA_SESSION_ID, 0);
        if (requestedSessionId > 0) {
            SshTermSession existing = SessionManager.get(requestedSessionId);
            if (existing != null && !existing.isClosed()) {
                SessionManager.Info info = SessionManager.info(requestedSessionId);
                sessionId = requestedSessionId;
                hostId    = info != null ? info.hostId : requestedHostId;
                host      = hostId >= 0 ? store.getHost(hostId) : null;
                session   = existing;
                attachAndShow();
                updateTitle();
                networkMonitor.start();
                return;
            }
        }

        openConnection(SessionManager.nextId(), requestedHostId, requestedHost, requestedHost != null ? requestedHost.title() : "Local Shell", true);
        networkMonitor.start();
    }

    private void openConnection(long sid, long hid, Host h, String name, boolean closeOnFail) {
        setStatus("Connecting…", 0xFFF5C518);
        SshTermSession.OpenCallback cb = new SshTermSession.OpenCallback() {
            @Override public void onOpen(SshTermSession s) {
                if (isFinishing() || isDestroyed()) { s.finish(); return; }
                TerminalActivity.this.session = s;
                sessionId = sid; hostId = hid; host = h;
                reconnectAttempt = 0;
                s.setColorScheme(THEMES[themeIdx]);
                SessionManager.put(TerminalActivity.this, sid, hid, name, s);
                attachAndShow();
                updateTitle();
            }
            @Override public void onError(String m) {
                if (isFinishing() || isDestroyed()) return;
                if (closeOnFail) {
                    setStatus("Failed", 0xFFE53935);
                    new AlertDialog.Builder(TerminalActivity.this)
                            .setTitle("Connection failed")
                            .setMessage(m)
                            .setPositiveButton("OK", (d, w) -> finish())
                            .setOnCancelListener(d -> finish())
                            .show();
                } else {
                    Toast.makeText(TerminalActivity.this, "Couldn't open session: " + m, Toast.LENGTH_LONG).show();
                    if (session != null && !session.isClosed()) setStatus("Connected", 0xFF00FF7F);
                }
            }
        };
        if (h != null) SshTermSession.openSsh(h, ui, cb);
        else SshTermSession.openLocal(ui, cb);
    }

    private void reconnect() {
        if (closing || isFinishing() || isDestroyed()) return;
        if (session != null && !session.isClosed()) return;
        if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) {
            setStatus("Reconnect failed", 0xFFE53935);
            Toast.makeText(this, "Could not reconnect after " + MAX_RECONNECT_ATTEMPTS + " tries", Toast.LENGTH_LONG).show();
            return;
        }
        reconnectAttempt++;
        setStatus("Reconnecting… (" + reconnectAttempt + "/" + MAX_RECONNECT_ATTEMPTS + ")", 0xFFF5C518);

        // Detach the old session before opening a new shell.
        SshTermSession old = session;
        if (old != null) {
            try { old.setFinishCallback(null); } catch (Exception ignored) {}
            try { termView.onPause(); } catch (Exception ignored) {}
            session = null;
        }

        final long sid = sessionId, hid = hostId;
        final Host h = host;
        final String name = h != null ? h.title() : "Local Shell";
        final SshTermSession.OpenCallback cb = new SshTermSession.OpenCallback() {
            @Override public void onOpen(SshTermSession s) {
                if (isFinishing() || isDestroyed()) { s.finish(); return; }
                TerminalActivity.this.session = s;
                reconnectAttempt = 0;
                s.setColorScheme(THEMES[themeIdx]);
                SessionManager.put(TerminalActivity.this, sid, hid, name, s);
                attachAndShow();
                updateTitle();
            }
            @Override public void onError(String m) {
                if (isFinishing() || isDestroyed()) return;
                setStatus("Reconnect failed", 0xFFE53935);
            }
        };
        if (h != null) SshTermSession.openSsh(h, ui, cb);
        else SshTermSession.openLocal(ui, cb);
    }

    private void onNetworkRestored() {
        if (session != null && !session.isClosed()) { setStatus("Connected", 0xFF00FF7F); return; }
        reconnect();
    }

    /** Binds the given SshTermSession to the emulator view and updates the status chip. */
    private void attachAndShow() {
        termView.attachSession(session);
        termView.setTermType("xterm-256color");
        termView.setColorScheme(THEMES[themeIdx]);
        termView.setTextSize(fontSp);
        termView.onResume();
        setStatus("Connected", 0xFF00FF7F);
        termView.requestFocus();
        showKeyboard();
    }

    /** Switches the displayed session to another live session. */
    private void switchTo(long sid) {
        if (sid == sessionId) return;
        SshTermSession s = SessionManager.get(sid);
        if (s == null || s.isClosed()) {
            Toast.makeText(this, "That session has ended", Toast.LENGTH_SHORT).show();
            return;
        }
        SessionManager.Info info = SessionManager.info(sid);
        session   = s;
        sessionId = sid;
        hostId    = info != null ? info.hostId : -1;
        host      = hostId >= 0 ? store.getHost(hostId) : null;
        reconnectAttempt = 0;
        attachAndShow();
        updateTitle();
    }

    /** Shows the session picker dialog with counters for duplicate labels. */
    private void showSessionSwitcher() {
        List<SessionManager.Info> all = SessionManager.list();
        Map<Long,Integer> sizeByHost = new HashMap<>();
        for (SessionManager.Info si : all) sizeByHost.put(si.hostId, sizeByHost.getOrDefault(si.hostId, 0) + 1);
        Map<Long,Integer> cntByHost = new HashMap<>();
        List<String> labels = new ArrayList<>();
        List<Long>   ids    = new ArrayList<>();
        for (SessionManager.Info si : all) {
            int c = cntByHost.getOrDefault(si.hostId, 0) + 1;
            cntByHost.put(si.hostId, c);
            String lab = si.label;
            if (sizeByHost.get(si.hostId) != null && sizeByHost.get(si.hostId) > 1) lab += " (" + c + ")";
            labels.add((si.id == sessionId ? "▶  " : "●  ") + lab);
            ids.add(si.id);
        }
        final int NEW_LOCAL = labels.size();
        labels.add("＋  New session — " + (host != null ? host.title() : "Local Shell"));
        final int NEW_HOST = labels.size();
        labels.add("＋  New session — other host…");

        new AlertDialog.Builder(this)
            .setTitle("Sessions (" + all.size() + " running)")
            .setItems(labels.toArray(new CharSequence[0]), (d, i) -> {
                if (i < ids.size()) { switchTo(ids.get(i)); }
                else if (i == NEW_LOCAL) { openConnection(SessionManager.nextId(), hostId, host, host != null ? host.title() : "Local Shell", false); }
                else if (i == NEW_HOST) { showHostPickerForNew(); }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void showHostPickerForNew() {
        List<Host> hosts = store.listHosts();
        List<String> labels = new ArrayList<>();
        labels.add("Local Shell");
        for (Host hh : hosts) labels.add(hh.title());
        new AlertDialog.Builder(this)
            .setTitle("New session on…")
            .setItems(labels.toArray(new CharSequence[0]), (d, i) -> {
                if (i == 0) { openConnection(SessionManager.nextId(), -1, null, "Local Shell", false); }
                else { Host hh = hosts.get(i-1); openConnection(SessionManager.nextId(), hh.id, hh, hh.title(), false); }
            })
            .show();
    }

    private void newSessionOnCurrentHost() {
        String label = host != null ? host.title() : "Local Shell";
        Toast.makeText(this, "Opening new " + label + " session…", Toast.LENGTH_SHORT).show();
        openConnection(SessionManager.nextId(), hostId, host, label, false);
    }

    private void updateTitle() {
        String base = host != null ? host.title() : "Local Shell";
        if (titleView != null) titleView.setText(base);
        if (sessionsBtn != null) {
            int n = SessionManager.liveCount();
            sessionsBtn.setText(n + " ▾");
        }
    }

    @Override
    public void onSessionFinished(long sid) {
        if (closing || isFinishing() || isDestroyed()) return;
        if (sid != sessionId) { updateTitle(); return; }
        if (networkLost) { setStatus("Offline", 0xFFD29922); return; }

        List<SessionManager.Info> remaining = SessionManager.list();
        if (!remaining.isEmpty()) {
            Toast.makeText(this, "Session ended — switched to another", Toast.LENGTH_SHORT).show();
            switchTo(remaining.get(0).id);
            return;
        }
        setStatus("Disconnected", 0xFFE53935);
        Toast.makeText(this, "Session ended", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void setStatus(String s, int color) {
        statusView.setText("● " + s);
        statusView.setTextColor(color);
    }

    private void bindKeyBar() {
        KeyButton.KeyListener l = (k, out) -> handleKey(k);
        bindButtons(findViewById(R.id.keyBarRoot), l);
    }

    private void bindButtons(ViewGroup root, KeyButton.KeyListener l) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c instanceof KeyButton) ((KeyButton) c).setKeyListener(l);
            else if (c instanceof ViewGroup) bindButtons((ViewGroup) c, l);
        }
    }

    private void handleKey(String k) {
        if (k == null) return;
        switch (k) {
            case "scrollup": if (termView != null) termView.scrollRows(6);   return;
            case "scrolldown": if (termView != null) termView.scrollRows(-6);  return;
            case "scrolltop": if (termView != null) termView.scrollToTop();    return;
            case "scrollbot": if (termView != null) termView.scrollToBottom(); return;
        }
        if (session == null || session.isClosed()) {
            if ("kbd".equals(k)) showKeyboard();
            else if ("sessions".equals(k)) showSessionSwitcher();
            return;
        }
        switch (k) {
            case "tab":        write("\t"); break;
            case "shifttab":   write("\u001b[Z"); break;
            case "esc":        write("\u001b"); break;
            case "enter":      write("\r"); break;
            case "shiftenter": write("\u001b\r"); break; // ESC-prefixed CR
            case "up":   write("\u001b[A"); break;
            case "down": write("\u001b[B"); break;
            case "right":write("\u001b[C"); break;
            case "left": write("\u001b[D"); break;
            case "home": write("\u001b[H"); break;
            case "end":  write("\u001b[F"); break;
            case "pgup": write("\u001b[5~"); break;
            case "pgdn": write("\u001b[6~"); break;
            case "ctrlonce":
                termView.sendControlKey();
                Toast.makeText(this, "Ctrl + next key", Toast.LENGTH_SHORT).show();
                break;
            case "ctrlc": write("\u0003"); break;
            case "paste": pasteClipboard(); break;
            case "kbd":  showKeyboard(); termView.postDelayed(this::showKeyboard, 80); break;
            case "fontplus":  changeFont(+1); break;
            case "fontminus": changeFont(-1); break;
            case "snippets":  showSnippets(); break;
            case "theme":     cycleTheme(); break;
            case "sessions":  showSessionSwitcher(); break;
            case "copysel":
                termView.toggleSelectingText();
                Toast.makeText(this, termView.getSelectingText()
                        ? "Drag over text — release to copy"
                        : "Selection cancelled", Toast.LENGTH_SHORT).show();
                break;
            default: write(k); break;
        }
    }

    private void write(String s) { if (session != null && !session.isClosed()) session.write(s); }

    private void changeFont(int delta) {
        if (session == null || session.isClosed()) return;
        fontSp = Math.max(6, Math.min(24, fontSp + delta));
        termView.setTextSize(fontSp);
        getSharedPreferences("term", MODE_PRIVATE).edit().putInt("font_sp", fontSp).apply();
    }

    private void showKeyboard() {
        termView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(termView, InputMethodManager.SHOW_IMPLICIT);
            termView.post(() -> imm.showSoftInput(termView, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    private void pasteClipboard() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return;
        ClipData cd = cm.getPrimaryClip();
        if (cd == null || cd.getItemCount() == 0) return;
        CharSequence text = cd.getItemAt(0).coerceToText(this);
        if (text != null && text.length() > 0) write(text.toString());
    }

    private void showSnippets() {
        List<String[]> snips = store.listSnippets();
        CharSequence[] names = new CharSequence[snips.size() + 1];
        for (int i = 0; i < snips.size(); i++) names[i] = snips.get(i)[1];
        names[snips.size()] = "＋ New snippet…";

        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle("Snippets")
            .setItems(names, (d, i) -> {
                if (i == snips.size()) { newSnippetDialog(); return; }
                write(snips.get(i)[2]);
            });
        if (!snips.isEmpty()) {
            b.setNeutralButton("Manage", (d,w) -> manageSnippets());
        }
        b.show();
    }

    private void newSnippetDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = (int)(16 * getResources().getDisplayMetrics().density);
        box.setPadding(p, p, p, 0);
        final EditText name = new EditText(this); name.setHint("Name");
        final EditText cmd  = new EditText(this); cmd.setHint("Command");
        box.addView(name); box.addView(cmd);
        new AlertDialog.Builder(this)
            .setTitle("New snippet").setView(box)
            .setPositiveButton("Save", (d,w) -> {
                String n = name.getText().toString().trim();
                String c = cmd.getText().toString();
                if (!n.isEmpty() && !c.isEmpty()) store.addSnippet(n, c);
            })
            .setNegativeButton("Cancel", null).show();
    }

    private void manageSnippets() {
        List<String[]> snips = store.listSnippets();
        CharSequence[] items = new CharSequence[snips.size()];
        for (int i = 0; i < snips.size(); i++) items[i] = "🗑 " + snips.get(i)[1];
        new AlertDialog.Builder(this)
            .setTitle("Tap to delete")
            .setItems(items, (d,i) -> store.deleteSnippet(Long.parseLong(snips.get(i)[0])))
            .setNegativeButton("Done", null)
            .show();
    }

    private void cycleTheme() {
        themeIdx = (themeIdx + 1) % THEMES.length;
        getSharedPreferences("term", MODE_PRIVATE).edit().putInt("theme_idx", themeIdx).apply();
        termView.setColorScheme(THEMES[themeIdx]);
        Toast.makeText(this, "Theme: " + THEME_NAMES[themeIdx], Toast.LENGTH_SHORT).show();
    }

    private void confirmClose() {
        new AlertDialog.Builder(this)
            .setTitle("Close session?")
            .setMessage("This session will be terminated. Other running sessions stay open.")
            .setPositiveButton("Close",  (d,w) -> closeCurrentSession())
            .setNegativeButton("Stay", null)
            .show();
    }

    private void closeCurrentSession() {
        if (session != null && !session.isClosed()) { session.finish(); return; }
        List<SessionManager.Info> rest = SessionManager.list();
        if (!rest.isEmpty()) { switchTo(rest.get(0).id); }
        else { closing = true; finish(); }
    }

    @Override public void onBackPressed() {
        if (SessionManager.liveCount() > 0) {
            Toast.makeText(this, "Sessions still running — reopen from the host list", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override protected void onResume() { super.onResume(); if (termView != null && session != null && !session.isClosed()) termView.onResume(); }
    @Override protected void onPause()  { if (termView != null && session != null && !session.isClosed()) termView.onPause(); super.onPause(); }

    @Override protected void onDestroy() {
        SessionManager.clearListener(this);
        if (networkMonitor != null) networkMonitor.stop();
        super.onDestroy();
    }
}
