/*
 * Turns connectivity broadcasts into events on a shared subject, emitting only when the
 * connectivity status changes and Wi-Fi is not on.
 */
package com.rendatro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.utils.NetworkUtil;

import rx.subjects.PublishSubject;

public class WifiWarningReceiver extends BroadcastReceiver {
    /**
     * Starts at -1, so the first broadcast with any other status counts as a change. Repeated
     * broadcasts with the same status are ignored.
     */
    static int _currentStatus = -1;
    public static PublishSubject WifiNotOnEvents = PublishSubject.create();

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = NetworkUtil.getConnectivityStatus(context);
        if (_currentStatus != status) {
            _currentStatus = status;
            if (!NetworkUtil.isWifiOn(context)) {
                WifiNotOnEvents.onNext(null);
            }
        }
    }

}
