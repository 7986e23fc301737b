// Stand-in for play-services-cast's ApplicationMetadata: the receiver application (stubs/, see README).
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
