// Stand-in for the terminal emulator library's EmulatorView (the library is served by no registry
// here): draws the last rows of its session's transcript, scrolls back through it, sends typed keys
// to the session and copies the rows dragged over while selecting.
package jackpal.androidterm.emulatorview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Arrays;
import java.util.List;

public class EmulatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TermSession session;
    private ColorScheme scheme = new ColorScheme(0xFFCCCCCC, 0xFF000000, 0xFF000000, 0xFFCCCCCC);
    private DisplayMetrics metrics;
    private int scroll;
    private boolean controlKey, selecting;
    private int selectFrom;

    public EmulatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        metrics = getResources().getDisplayMetrics();
        setFocusableInTouchMode(true);
        paint.setTypeface(Typeface.MONOSPACE);
        setTextSize(12);
    }

    public void attachSession(TermSession s) {
        if (session != null) session.view = null;
        session = s;
        s.view = this;
        scroll = 0;
        invalidate();
    }

    public void setDensity(DisplayMetrics m) { metrics = m; }

    public void setTermType(String type) { }

    public void setColorScheme(ColorScheme s) { scheme = s; invalidate(); }

    public void setTextSize(int sp) {
        paint.setTextSize(sp * metrics.scaledDensity);
        invalidate();
    }

    public void onResume() { invalidate(); }

    public void onPause() { }

    private int lineHeight() { return Math.round(paint.getTextSize() * 1.2f); }

    private int screenRows() { return Math.max(1, getHeight() / lineHeight()); }

    private List<String> transcript() {
        return Arrays.asList(session == null ? new String[0] : session.getTranscriptText().split("\n", -1));
    }

    /** The rows shown now: those that fit, ending {@code scroll} rows above the transcript's end. */
    public List<String> visibleRows() {
        List<String> all = transcript();
        int end = all.size() - scroll;
        return all.subList(Math.max(0, end - screenRows()), end);
    }

    /** Moves n rows back into the transcript; a negative n moves forward. */
    public void scrollRows(int n) {
        int max = Math.max(0, transcript().size() - screenRows());
        scroll = Math.max(0, Math.min(max, scroll + n));
        invalidate();
    }

    public void scrollToTop() { scrollRows(Integer.MAX_VALUE / 2); }

    public void scrollToBottom() { scrollRows(-scroll); }

    @Override protected void onDraw(Canvas canvas) {
        // Only the foreground and background colours are used here, and no cursor is drawn, so the
        // cursor colours have no effect in this stub; the library's view draws a cursor in the
        // scheme's cursor colours.
        canvas.drawColor(scheme.backColor);
        paint.setColor(scheme.foreColor);
        int y = lineHeight();
        for (String row : visibleRows()) {
            canvas.drawText(row, 0, y - paint.descent(), paint);
            y += lineHeight();
        }
    }

    /** Makes the next typed key go out as its control character. */
    public void sendControlKey() { controlKey = true; }

    private void send(String text) {
        if (session == null || text.isEmpty()) return;
        if (controlKey) {
            controlKey = false;
            text = (char) (text.charAt(0) & 0x1f) + text.substring(1);
        }
        session.write(text);
    }

    @Override public boolean onCheckIsTextEditor() { return true; }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        return new BaseInputConnection(this, false) {
            @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                send(text.toString());
                return true;
            }
        };
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Enter, Delete and keys with a Unicode character reach the session in this stub, so
        // arrow keys go to the default handling; the library's view sends arrow keys to the
        // session as escape sequences.
        if (keyCode == KeyEvent.KEYCODE_ENTER) send("\r");
        else if (keyCode == KeyEvent.KEYCODE_DEL) send("\u007f");
        else if (event.getUnicodeChar() != 0) send(String.valueOf((char) event.getUnicodeChar()));
        else return super.onKeyDown(keyCode, event);
        return true;
    }

    public void toggleSelectingText() { selecting = !selecting; }

    public boolean getSelectingText() { return selecting; }

    /** While selecting, a drag over rows copies their text on release and ends selecting. */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!selecting) return super.onTouchEvent(e);
        int row = (int) e.getY() / lineHeight();
        if (e.getAction() == MotionEvent.ACTION_DOWN) selectFrom = row;
        if (e.getAction() == MotionEvent.ACTION_UP) {
            List<String> rows = visibleRows();
            int from = Math.min(Math.min(selectFrom, row), rows.size() - 1);
            int to = Math.min(Math.max(selectFrom, row), rows.size() - 1);
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("terminal", String.join("\n", rows.subList(from, to + 1))));
            selecting = false;
        }
        return true;
    }
}
