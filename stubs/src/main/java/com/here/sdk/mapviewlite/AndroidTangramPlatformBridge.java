// Stand-in for the HERE SDK's AndroidTangramPlatformBridge (not served here): the renderer's link to
// the GL surface it draws on, used to ask for a new frame.
package com.here.sdk.mapviewlite;

import android.opengl.GLSurfaceView;

final class AndroidTangramPlatformBridge {
    private final GLSurfaceView surfaceView;

    AndroidTangramPlatformBridge(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /** Only once the surface has its renderer (after MapViewLite.onCreate). */
    void requestRender() {
        surfaceView.requestRender();
    }
}
