/*
 * Keeps saved hosts and command snippets in a SQLite database whose two tables are created when
 * the database is first opened. Host lookups share one private query that maps each row into a
 * Host by column position. Snippets travel as string arrays and are added or deleted by id. Every
 * read is ordered by id.
 */
package com.obvaria.maxtermius;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The app's store of saved hosts and snippets. */
public class HostStore extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper opens this file on the first getReadableDatabase or getWritableDatabase
     * call, and runs onCreate only if the file does not exist yet.
     */
    public HostStore(Context context) { super(context, "maxtermius.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE hosts (id INTEGER PRIMARY KEY AUTOINCREMENT, hostname TEXT, port INTEGER, username TEXT, password TEXT)");
        db.execSQL("CREATE TABLE snippets (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, command TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Yields null when no row matches, as for an id that was never saved.
     */
    public Host getHost(long id) {
        List<Host> hosts = hosts("id = ?", new String[]{String.valueOf(id)});
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    public List<Host> listHosts() { return hosts(null, null); }

    private List<Host> hosts(String where, String[] args) {
        List<Host> hosts = new ArrayList<>();
        // The indexes read below follow this column array, so reordering it changes which field
        // gets which value.
        try (Cursor c = getReadableDatabase().query("hosts", new String[]{"id", "hostname", "port", "username", "password"},
                where, args, null, null, "id")) {
            while (c.moveToNext()) {
                Host h = new Host();
                h.id = c.getLong(0);
                h.hostname = c.getString(1);
                h.port = c.getInt(2);
                h.username = c.getString(3);
                h.password = c.getString(4);
                hosts.add(h);
            }
        }
        return hosts;
    }

    /** Each snippet as {id, name, command}, in id order. */
    public List<String[]> listSnippets() {
        List<String[]> snippets = new ArrayList<>();
        // The id comes back as text, so a caller deleting a snippet has to turn it back into a
        // long.
        try (Cursor c = getReadableDatabase().query("snippets", new String[]{"id", "name", "command"}, null, null, null, null, "id")) {
            while (c.moveToNext()) snippets.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        return snippets;
    }

    public void addSnippet(String name, String command) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("command", command);
        getWritableDatabase().insert("snippets", null, v);
    }

    public void deleteSnippet(long id) {
        getWritableDatabase().delete("snippets", "id = ?", new String[]{String.valueOf(id)});
    }
}
