// Stand-in for the Connect SDK's NetcastTVService: a plain renderer named "LG Smart TV" (see DeviceService; stubs/, see README).
package com.connectsdk.service;

public class NetcastTVService extends DeviceService {
    public NetcastTVService() {
        super("LG Smart TV", "Netcast TV");
    }
}
