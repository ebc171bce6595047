/*
 * Checks connectivity through the system ConnectivityManager, reached via App.get() so the
 * caller's context is not needed. On failure it reports to the callback itself, so a caller only
 * has to stop when it returns false.
 */
package com.norvarel.framework.http.basic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvarel.framework.core.common.App;
import com.norvarel.framework.http.callback.RequestCallback;
import com.norvarel.framework.http.model.APIStatus;
import com.trello.rxlifecycle2.LifecycleProvider;

public class NetworkChecker {

    /**
     * False, after callback.onFailed(-10000), when no network is connected.
     */
    public static boolean check(LifecycleProvider context, RequestCallback callback) {
        // Needs App.onCreate to have run, since App.get() is null before it.
        ConnectivityManager manager = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one still connecting, also counts as
        // offline.
        if (info != null && info.isConnected()) {
            return true;
        }
        callback.onFailed(new APIStatus<>(-10000, "No network connection"));
        return false;
    }
}
