// Stand-in for the terminal emulator library's TermSession (the library is served by no registry
// here): joins the streams of a remote side, reads its UTF-8 output into a transcript of rows on a
// thread of its own (escape sequences dropped) and sends typed text to it.
package jackpal.androidterm.emulatorview;

import android.view.View;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TermSession {
    public interface FinishCallback { void onSessionFinish(TermSession session); }

    private final List<StringBuilder> rows = new ArrayList<>();
    private int col;
    private OutputStream out;
    private FinishCallback finishCallback;
    private boolean finished;
    View view;

    /** Joins the remote side's output and input to this session and starts reading the output. */
    protected void start(InputStream in, OutputStream out) {
        this.out = out;
        rows.add(new StringBuilder());
        new Thread(() -> {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0; ) append(buf, n);
            } catch (Exception ignored) {
            }
            finish();
        }).start();
    }

    private int escape; // 0 none, 1 after ESC, 2 in ESC [, 3 in ESC ]

    private synchronized void append(char[] buf, int n) {
        for (int i = 0; i < n; i++) {
            char c = buf[i];
            StringBuilder row = rows.get(rows.size() - 1);
            if (escape == 1) escape = c == '[' ? 2 : c == ']' ? 3 : 0;
            else if (escape == 2) { if (c >= 0x40 && c <= 0x7e) escape = 0; }
            else if (escape == 3) { if (c == 7 || c == 0x1b) escape = c == 7 ? 0 : 1; }
            else if (c == 0x1b) escape = 1;
            else if (c == '\n') { rows.add(new StringBuilder()); col = 0; }
            else if (c == '\r') col = 0;
            else if (c == '\b') col = Math.max(0, col - 1);
            else if (c == '\t') col = (col / 8 + 1) * 8;
            else if (c >= ' ') {
                while (row.length() < col) row.append(' ');
                if (col < row.length()) row.setCharAt(col, c); else row.append(c);
                col++;
            }
        }
        if (view != null) view.postInvalidate();
    }

    /** The rows read so far, joined by newlines. */
    public synchronized String getTranscriptText() {
        return String.join("\n", rows);
    }

    public void write(String data) {
        try {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            finish();
        }
    }

    /** The attached view draws the colours; the session keeps no screen of its own to colour. */
    public void setColorScheme(ColorScheme scheme) { }

    public synchronized void setFinishCallback(FinishCallback callback) { finishCallback = callback; }

    public synchronized boolean isRunning() { return !finished; }

    /** Closes the session; the finish callback runs once. */
    public void finish() {
        FinishCallback cb;
        synchronized (this) {
            if (finished) return;
            finished = true;
            cb = finishCallback;
        }
        try { out.close(); } catch (Exception ignored) { }
        if (cb != null) cb.onSessionFinish(this);
    }
}
