// Stand-in for the Connect SDK's CastService: a plain renderer named "Chromecast" (see DeviceService; stubs/, see README).
package com.connectsdk.service;

public class CastService extends DeviceService {
    public CastService() {
        super("Chromecast", "Chromecast");
    }
}
