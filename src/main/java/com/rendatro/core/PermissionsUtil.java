/*
 * Requests Android runtime permissions through RxPermissions: storage access for callers that
 * subscribe to the result, and phone-state access that is offered through a confirmation dialog on
 * roughly one call in ten.
 */
package com.rendatro.core;

import android.Manifest;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rendatro.App;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.Random;

import lib.player.receivers.PhoneState;

import rx.Observable;
import rx.functions.Action1;

public class PermissionsUtil {

    public static Observable<Boolean> requestStoragePermission() {
        // Uses the application context, so callers need no Activity; both storage permissions are
        // requested together in one call.
        return RxPermissions.getInstance(App.Context())
                .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestPhoneStatePermission(Context context) {
        // Calls pause playback (PhoneState); where the listener needs the permission, it is
        // registered again below once that is granted.
        PhoneState.registerPhoneStateListener(context);
        // nextInt() can be negative, so the remainder ranges from -9 to 9, yet zero still comes up
        // for about one call in ten.
        int tenthTime = new Random().nextInt() % 10;
        if (tenthTime == 0) {
            // No dialog appears when the permission is already held.
            if (!RxPermissions.getInstance(context).isGranted(Manifest.permission.READ_PHONE_STATE)) {
                new MaterialDialog.Builder(context)
                        .content("Allowing permission to read phone state can improve user experiences such as stopping playback for incoming calls")
                        .positiveText("Yes")
                        .onPositive((dialog, which) ->
                                RxPermissions.getInstance(context).request(Manifest.permission.READ_PHONE_STATE).subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean aBoolean) {
                                        // A denial leaves the listener as first registered.
                                        if (aBoolean)
                                            PhoneState.registerPhoneStateListener(context);
                                    }
                                }))
                        .show();
            }
        }
    }

}
