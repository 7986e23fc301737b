// Stand-in for the Connect SDK's AirPlayService: a plain renderer named "Apple TV" (see DeviceService; stubs/, see README).
package com.connectsdk.service;

public class AirPlayService extends DeviceService {
    public AirPlayService() {
        super("Apple TV", "AppleTV");
    }
}
