// Stand-in for the Connect SDK's DevicePicker: hands out the device list view (stubs/, see README).
package com.connectsdk.device;

import android.app.Activity;
import android.widget.ListView;

public class DevicePicker {
    private final Activity activity;

    public DevicePicker(Activity activity) {
        this.activity = activity;
    }

    public ListView getListView() {
        return new DevicePickerListView(activity);
    }

    /**
     * The picker opens no dialog of its own (the caller shows the list view in its dialog), so there is nothing
     * to close.
     */
    public void cancelPicker() {
    }
}
