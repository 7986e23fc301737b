// Stand-in for the Connect SDK's DiscoveryManager. The devices can't be had, so start() "discovers" one plain
// renderer device (see DeviceService) for each registered service, all on this machine: each has a loopback
// address of its own, and the Cast device has the loopback address itself, as the MediaRouter stand-in's cast
// route does (stubs/, see README).
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DeviceService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    private static DiscoveryManager instance;

    private final List<Class<? extends DeviceService>> services = new ArrayList<>();
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();

    public static void init(Context context) {
        instance = new DiscoveryManager();
    }

    public static DiscoveryManager getInstance() {
        return instance;
    }

    /**
     * The provider is not needed: the stand-in devices are found without one.
     */
    public void registerDeviceService(Class<? extends DeviceService> serviceClass, Class<?> providerClass) {
        if (!services.contains(serviceClass))
            services.add(serviceClass);
    }

    /**
     * Finds the device of every registered service; a device found before is reported as updated.
     */
    public void start() {
        for (int i = 0; i < services.size(); i++) {
            Class<? extends DeviceService> serviceClass = services.get(i);
            String ipAddress = loopbackAddress(serviceClass == CastService.class ? 0 : i + 1);
            ConnectableDevice device = devices.get(ipAddress);
            if (device == null) {
                device = new ConnectableDevice(ipAddress, newService(serviceClass));
                devices.put(ipAddress, device);
                for (DiscoveryManagerListener listener : listeners)
                    listener.onDeviceAdded(this, device);
            } else {
                for (DiscoveryManagerListener listener : listeners)
                    listener.onDeviceUpdated(this, device);
            }
        }
    }

    /**
     * Discovery is over when start() returns, so there is no scan to stop; the devices found stay known.
     */
    public void stop() {
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return devices;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    private static DeviceService newService(Class<? extends DeviceService> serviceClass) {
        try {
            return serviceClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The loopback address with offset added to its last part: still this machine.
     */
    private static String loopbackAddress(int offset) {
        byte[] address = InetAddress.getLoopbackAddress().getAddress();
        address[address.length - 1] += offset;
        try {
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
