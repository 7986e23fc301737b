// Stand-in for the Connect SDK's DLNAService: a plain renderer named "DLNA Renderer" (see DeviceService; stubs/, see README).
package com.connectsdk.service;

public class DLNAService extends DeviceService {
    public DLNAService() {
        super("DLNA Renderer", "MediaRenderer");
    }
}
