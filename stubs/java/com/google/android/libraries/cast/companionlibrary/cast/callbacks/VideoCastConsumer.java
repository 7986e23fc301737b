// Stand-in for the Cast Companion Library's VideoCastConsumer: cast session and media events
// (stubs/, see README).
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public interface VideoCastConsumer {
    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onApplicationDisconnected(int errorCode);

    void onRemoteMediaPlayerMetadataUpdated();

    void onFailed(int resourceId, int statusCode);

    void onRemoteMediaPlayerStatusUpdated();

    void onMediaLoadResult(int statusCode);
}
