// Stand-in for the Connect SDK's ConnectableDevice: a discovered device with its one service, whose renderer
// provides the capabilities. Connecting needs no pairing, so it is ready at once (stubs/, see README).
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps one service. connect() marks it connected and calls each listener's onDeviceReady at once,
 * whereas the Connect SDK connects its services first. getCapability gives that service if it
 * implements the class, else null.
 */
public class ConnectableDevice {
    private final String ipAddress;
    private final DeviceService service;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private boolean connected;

    public ConnectableDevice(String ipAddress, DeviceService service) {
        this.ipAddress = ipAddress;
        this.service = service;
    }

    public String getFriendlyName() {
        return service.getFriendlyName();
    }

    public String getModelName() {
        return service.getModelName();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(ConnectableDeviceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        connected = true;
        for (ConnectableDeviceListener listener : listeners)
            listener.onDeviceReady(this);
    }

    public void disconnect() {
        if (!connected)
            return;
        connected = false;
        service.disconnect();
        for (ConnectableDeviceListener listener : listeners)
            listener.onDeviceDisconnected(this);
    }

    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(service) ? capability.cast(service) : null;
    }
}
