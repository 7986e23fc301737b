/*
 * Turns headset plug broadcasts into a stream of booleans on one shared static subject, true for
 * plugged and false for unplugged. register replaces any earlier registration of the single static
 * receiver and returns the subject.
 */
package lib.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.subjects.PublishSubject;

public class HeadsetReceiver
{
    static PublishSubject<Boolean> OnPlugEvents = PublishSubject.create();
    static BroadcastReceiver _headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "state" extra defaults to 0 and reads as unplugged. Any value other than 0
            // or 1 emits nothing.
            int state = intent.getIntExtra("state", 0);

            if (state == 0) {
                OnPlugEvents.onNext(false);
            } else if (state == 1) {
                OnPlugEvents.onNext(true);
            }
        }
    };

    public static PublishSubject<Boolean> register(Context context) {
        // Unregistering first stops repeated calls from registering the receiver twice and
        // doubling every event.
        unregister(context);
        context.registerReceiver(_headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        return OnPlugEvents;
    }

    public static void unregister(Context context){
        try {context.unregisterReceiver(_headsetReceiver);}catch (Exception x){}
    }
}
