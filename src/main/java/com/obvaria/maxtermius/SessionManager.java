/*
 * Keeps open terminal sessions in a static map keyed by session id, so they outlive any one
 * activity and are listed in the order they were added. put registers a session and wires its end
 * to drop the entry and tell the single listener on the main thread. The map is only touched under
 * the class lock.
 */
package com.obvaria.maxtermius;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The process-wide register of open sessions, so that they outlive the activity. */
public final class SessionManager {

    public interface Listener { void onSessionFinished(long sid); }

    public static final class Info {
        public final long id, hostId;
        public final String label;
        final SshTermSession session;

        Info(long id, long hostId, String label, SshTermSession session) {
            this.id = id;
            this.hostId = hostId;
            this.label = label;
            this.session = session;
        }
    }

    private static final Map<Long, Info> sessions = new LinkedHashMap<>();
    private static long lastId;
    private static Listener listener;

    private SessionManager() { }

    public static synchronized long nextId() { return ++lastId; }

    /** Registers s under sid, replacing the session there; its end is told to the listener on the main thread. */
    public static synchronized void put(Context context, long sid, long hostId, String label, SshTermSession s) {
        sessions.put(sid, new Info(sid, hostId, label, s));
        Handler main = new Handler(context.getMainLooper());
        s.setFinishCallback(ts -> {
            synchronized (SessionManager.class) {
                Info info = sessions.get(sid);
                // The identity check keeps a newer session put under the same id, as after a
                // reconnect, from being removed when the old one ends.
                if (info != null && info.session == ts) sessions.remove(sid);
            }
            // The listener is read when the posted task runs, so a listener set or cleared in the
            // meantime decides who is told.
            main.post(() -> {
                Listener l = listener;
                if (l != null) l.onSessionFinished(sid);
            });
        });
    }

    public static synchronized SshTermSession get(long sid) {
        Info info = sessions.get(sid);
        return info != null ? info.session : null;
    }

    public static synchronized Info info(long sid) { return sessions.get(sid); }

    /** The live sessions, in the order they were opened. */
    public static synchronized List<Info> list() {
        List<Info> live = new ArrayList<>();
        // A finished session can still sit in the map until its finish callback runs; isClosed
        // leaves it out here.
        for (Info info : sessions.values()) if (!info.session.isClosed()) live.add(info);
        return live;
    }

    public static int liveCount() { return list().size(); }

    public static synchronized void setListener(Listener l) { listener = l; }

    /**
     * Clearing only a matching listener keeps an older activity's teardown from removing a newer
     * one's.
     */
    public static synchronized void clearListener(Listener l) { if (listener == l) listener = null; }
}
