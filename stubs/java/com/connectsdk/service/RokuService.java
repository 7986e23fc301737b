// Stand-in for the Connect SDK's RokuService: a plain renderer named "Roku" (see DeviceService; stubs/, see README).
package com.connectsdk.service;

public class RokuService extends DeviceService {
    public RokuService() {
        super("Roku", "Roku Express");
    }
}
