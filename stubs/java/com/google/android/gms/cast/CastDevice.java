// Stand-in for play-services-cast's CastDevice: a cast receiver, carried in a media route's extras
// (stubs/, see README).
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;
import java.net.InetAddress;

public class CastDevice implements Serializable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final InetAddress ipAddress;

    public CastDevice(InetAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle extras) {
        extras.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }
}
