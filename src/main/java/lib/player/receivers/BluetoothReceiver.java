/*
 * Turns Bluetooth ACL connect and disconnect broadcasts into BluetoothAction values and publishes
 * them on one shared static subject. register installs the single static receiver for both actions
 * and hands back that subject, and unregister detaches the receiver. Each emitted value carries
 * the raw intent action string and the device taken from the intent extra.
 */
package lib.player.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.subjects.PublishSubject;

public class BluetoothReceiver
{
    public static class BluetoothAction
    {
        public BluetoothDevice bluetoothDevice;
        public String action;
    }

    /**
     * One subject lives for the whole process, so subscribers keep receiving events across
     * repeated register calls.
     */
    static PublishSubject<BluetoothAction> OnConnectionChanged = PublishSubject.create();
    static BroadcastReceiver _bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            BluetoothAction bluetoothAction = new BluetoothAction();
            bluetoothAction.bluetoothDevice = device;
            bluetoothAction.action = action;

            OnConnectionChanged.onNext(bluetoothAction);
        }
    };

    /**
     * Unregistering first stops repeated calls from registering the same receiver twice, which
     * would deliver each broadcast twice.
     */
    public static PublishSubject<BluetoothAction> register(Context context) {
        unregister(context);
        context.registerReceiver(_bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(_bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        return OnConnectionChanged;
    }

    public static void unregister(Context context){
        // unregisterReceiver throws when the receiver is not registered, as on the first register
        // call, so any exception is ignored.
        try {context.unregisterReceiver(_bluetoothReceiver);}catch (Exception x){}
    }
}
