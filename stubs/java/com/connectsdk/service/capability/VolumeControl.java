// Stand-in for the Connect SDK's VolumeControl capability: the device's volume (stubs/, see README).
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface VolumeControl {
    interface VolumeListener extends ResponseListener<Float> {
    }

    void subscribeVolume(VolumeListener listener);
}
