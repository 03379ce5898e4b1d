// Stand-in for the terminal emulator library's ColorScheme (the library is served by no registry
// here): the four colours a terminal is drawn in.
package jackpal.androidterm.emulatorview;

public class ColorScheme {
    final int foreColor, backColor, cursorForeColor, cursorBackColor;

    public ColorScheme(int foreColor, int backColor, int cursorForeColor, int cursorBackColor) {
        this.foreColor = foreColor;
        this.backColor = backColor;
        this.cursorForeColor = cursorForeColor;
        this.cursorBackColor = cursorBackColor;
    }
}
