package org.torlelor.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The ConnectivityReceiver used to check for any changes in network connectivity;
 * start/stop listeners accordingly.
 * The network change is broadcast using {@link android.content.BroadcastReceiver}.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private ConnectivityReceiverListener mListener;

    public ConnectivityReceiver(ConnectivityReceiverListener connectivityReceiverListener) {
        mListener = connectivityReceiverListener;
    }

    /**
     * {@link AppUtils#isConnected} will be called from here to check if device is connected
     * to any active internet network.
     *
     * @param context the context
     * @param intent  the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onNetworkConnectingChanged(AppUtils.isConnected(context));
    }

    /**
     * The interface Connectivity receiver listener.
     */
    public interface ConnectivityReceiverListener {
        void onNetworkConnectingChanged(boolean isConnected);
    }
}
