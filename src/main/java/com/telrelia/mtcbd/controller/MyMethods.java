package com.telrelia.mtcbd.controller;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.telrelia.mtcbd.network.NetworkStateReceiver;

public class MyMethods {
    private static NetworkStateReceiver networkStateReceiver;
    private static boolean receiverRegistered;

    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The context must implement NetworkStateReceiverListener; it becomes the receiver's listener.
     */
    public static void startNetworkBroadcastReceiver(Context context) {
        networkStateReceiver = new NetworkStateReceiver();
        // The new receiver is not registered yet, whatever happened to a previous one
        receiverRegistered = false;
        networkStateReceiver.addListener((NetworkStateReceiver.NetworkStateReceiverListener) context);
    }

    public static void registerNetworkBroadcastReceiver(Context context) {
        if (networkStateReceiver == null || receiverRegistered) {
            return;
        }
        ContextCompat.registerReceiver(context, networkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
    }

    public static void unregisterNetworkBroadcastReceiver(Context context) {
        // Unregistering a receiver that is not registered would throw
        if (networkStateReceiver == null || !receiverRegistered) {
            return;
        }
        context.unregisterReceiver(networkStateReceiver);
        receiverRegistered = false;
    }
}
