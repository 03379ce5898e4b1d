package com.obvaria.maxtermius;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A key bar button whose key is its android:tag; a tap hands the key and its text to the listener. */
public class KeyButton extends Button {

    public interface KeyListener { void onKey(String key, String out); }

    public KeyButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setKeyListener(KeyListener l) {
        setOnClickListener(v -> l.onKey((String) getTag(), getText().toString()));
    }
}
