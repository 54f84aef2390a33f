// Stand-in for the HERE SDK's SDKNativeEngine (not served here): the shared engine is made on first use
// with default SDKOptions; it only carries the options.
package com.here.sdk.core.engine;

public final class SDKNativeEngine {
    private static SDKNativeEngine sharedInstance;

    private final SDKOptions options;

    private SDKNativeEngine(SDKOptions options) {
        this.options = options;
    }

    public static synchronized SDKNativeEngine getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SDKNativeEngine(new SDKOptions());
        }
        return sharedInstance;
    }

    public SDKOptions getOptions() {
        return options;
    }
}
