// Stand-in for the Connect SDK's FireTVService: a plain renderer named "Fire TV" (see DeviceService; stubs/, see README).
package com.connectsdk.service;

public class FireTVService extends DeviceService {
    public FireTVService() {
        super("Fire TV", "Fire TV Stick");
    }
}
