// Stand-in for the HERE SDK's SDKOptions (not served here): the engine settings MapViewLite reads.
package com.here.sdk.core.engine;

public final class SDKOptions {
    /** Default maximum size of the map tiles cache, in bytes. */
    public long cacheSizeInBytes = 64L * 1024 * 1024;
}
