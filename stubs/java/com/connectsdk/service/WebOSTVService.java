// Stand-in for the Connect SDK's WebOSTVService: a plain renderer named "LG webOS TV" (see DeviceService; stubs/, see README).
package com.connectsdk.service;

public class WebOSTVService extends DeviceService {
    public WebOSTVService() {
        super("LG webOS TV", "webOS TV");
    }
}
