/*
 * Registers one callback on the system default network and passes its available and lost events to
 * a listener that can be swapped at any time. The started flag makes stop unregister only after a
 * start, and only once.
 */
package com.obvaria.maxtermius;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/** Follows the default network and tells its listener when it is lost and when it comes back. */
public class NetworkMonitor {

    public interface Listener {
        void onNetworkAvailable();
        void onNetworkLost();
    }

    private final ConnectivityManager cm;
    private Listener listener;
    private boolean started;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        // The listener is read as each event arrives, so events while none is set are dropped.
        @Override public void onAvailable(Network network) { if (listener != null) listener.onNetworkAvailable(); }
        @Override public void onLost(Network network) { if (listener != null) listener.onNetworkLost(); }
    };

    public NetworkMonitor(Context context) { cm = context.getSystemService(ConnectivityManager.class); }

    public void setListener(Listener l) { listener = l; }

    public void start() {
        cm.registerDefaultNetworkCallback(callback);
        started = true;
    }

    public void stop() {
        if (started) cm.unregisterNetworkCallback(callback);
        started = false;
    }
}
