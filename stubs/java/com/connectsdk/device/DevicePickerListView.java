// Stand-in for the Connect SDK's DevicePickerListView: a list of the discovered devices by friendly name
// (stubs/, see README).
package com.connectsdk.device;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

public class DevicePickerListView extends ListView {
    public DevicePickerListView(Context context) {
        super(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        for (ConnectableDevice device : DiscoveryManager.getInstance().getAllDevices().values())
            adapter.add(device.getFriendlyName());
        setAdapter(adapter);
    }
}
