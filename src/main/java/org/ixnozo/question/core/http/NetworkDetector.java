/*
 * Answers whether the device has a connected active network, asking the platform's
 * ConnectivityManager through the held context on every call.
 */
package org.ixnozo.question.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkDetector {

    private Context context;

    public NetworkDetector(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network yields null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
