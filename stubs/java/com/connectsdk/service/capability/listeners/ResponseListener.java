// Stand-in for the Connect SDK's ResponseListener: the answer to a device command (stubs/, see README).
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
