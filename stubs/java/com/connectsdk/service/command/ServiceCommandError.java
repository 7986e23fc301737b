// Stand-in for the Connect SDK's ServiceCommandError: why a device command failed (stubs/, see README).
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(String message) {
        super(message);
    }
}
