// Stand-in for the Connect SDK's FireTVDiscoveryProvider: only its class literal is used; DiscoveryManager
// discovers the stand-in devices itself (stubs/, see README).
package com.connectsdk.discovery.provider;

public class FireTVDiscoveryProvider {
}
