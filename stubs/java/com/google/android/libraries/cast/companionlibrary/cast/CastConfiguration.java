// Stand-in for the Cast Companion Library's CastConfiguration. The stand-in session has no lock screen,
// notification or reconnection to configure, so the options are taken and not kept (stubs/, see README).
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    public static class Builder {
        public Builder(String applicationId) {
        }

        public Builder enableAutoReconnect() {
            return this;
        }

        public Builder enableLockScreen() {
            return this;
        }

        public Builder enableNotification() {
            return this;
        }

        public Builder enableWifiReconnection() {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration();
        }
    }
}
