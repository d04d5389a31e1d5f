/*
 * Keeps one process-wide connectivity watcher that turns Android network broadcasts into callbacks
 * on registered ConnectivityListener objects. The first getInstance(Context) builds the instance,
 * and building it registers a ConnectivityReceiver for both Wi-Fi state and general connectivity
 * broadcasts. getInstance() with no argument only returns that instance and throws until it
 * exists. Listeners are added and removed through the protected methods, and they all share the
 * one list that the receiver walks on each broadcast.
 */
package com.core.adnsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

class ConnectivityManager {

    private static final String TAG = "ConnectivityManager";

    private Context mContext;
    /**
     * Volatile so that double-checked creation publishes a fully built instance to threads that
     * read it outside the lock.
     */
    private static volatile ConnectivityManager mConnectivityManager = null;
    private List<ConnectivityListener> mConnectivityListeners = new ArrayList<>();

    /**
     * Creates the singleton on the first call. Later calls return the same instance and ignore
     * ctx, so the receiver stays registered with the first context passed.
     */
    public static ConnectivityManager getInstance(Context ctx) {
        if (mConnectivityManager == null) {
            synchronized (ResourceManager.class) {
                if (mConnectivityManager == null) {
                    mConnectivityManager = new ConnectivityManager(ctx);
                }
            }
        }
        return mConnectivityManager;
    }

    /**
     * For callers that run after setup. It throws IllegalStateException if getInstance(Context)
     * has not run yet.
     */
    public static ConnectivityManager getInstance() {
        requireInitialization();
        return mConnectivityManager;
    }

    private static void requireInitialization() {
        if (mConnectivityManager == null) {
            throw new IllegalStateException("ConnectivityManager hasn't been initialized");
        }
    }

    private ConnectivityManager(Context ctx) {
        mContext = ctx;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        ctx.registerReceiver(new ConnectivityReceiver(), filter);
    }

    /**
     * Drops every listener, but the receiver registered in the constructor stays registered. Later
     * broadcasts reach an empty list until listeners are added again.
     */
    public void release() {
        mConnectivityListeners.clear();
    }

    interface ConnectivityListener {
        void isConnected(boolean isConnected, int type);

        void isWifiConnected(boolean isConnected);
    }

    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Wi-Fi state broadcasts only ever report a connection. A Wi-Fi disconnect is reported
            // from the connectivity branch below.
            if (intent.getAction().equals(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != networkInfo && networkInfo.isConnected()) {
                    VLog.d(TAG, "Wifi: connected to wifi");
                    for (ConnectivityListener connectivityListener : mConnectivityListeners) {
                        connectivityListener.isWifiConnected(true);
                    }
                }
            } else if (intent.getAction().equals(
                    android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // The active network is queried instead of being read from the intent, so
                // listeners get the current state. Null means there is no active network.
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (null != networkInfo && networkInfo.isConnected()) {
                    for (ConnectivityListener connectivityListener : mConnectivityListeners) {
                        connectivityListener.isConnected(true, networkInfo.getType());
                    }

                } else {
                    for (ConnectivityListener connectivityListener : mConnectivityListeners) {
                        // -1 stands in for the network type when nothing is connected.
                        connectivityListener.isConnected(false, -1);
                    }
                }
                // Any connectivity change whose active network is absent or not Wi-Fi is also
                // reported as a Wi-Fi disconnect. For example, moving to mobile data sends
                // isConnected(true, TYPE_MOBILE) and then isWifiConnected(false).
                if (networkInfo == null
                        || networkInfo.getType() != android.net.ConnectivityManager.TYPE_WIFI) {
                    VLog.d(TAG, "Wifi: disconnected from wifi");
                    for (ConnectivityListener connectivityListener : mConnectivityListeners) {
                        connectivityListener.isWifiConnected(false);
                    }
                }
            }
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice gets each callback twice.
     * removeConnectivityListener drops only one occurrence.
     */
    protected void addConnectivityListener(ConnectivityListener connectivityListener) {
        mConnectivityListeners.add(connectivityListener);
    }

    protected void removeConnectivityListener(ConnectivityListener connectivityListener) {
        mConnectivityListeners.remove(connectivityListener);
    }
}
