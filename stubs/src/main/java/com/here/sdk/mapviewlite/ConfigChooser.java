// Stand-in for the HERE SDK's ConfigChooser (not served here): picks an EGL config with at least the
// given red, green, blue, alpha, depth and stencil sizes for the given OpenGL ES version, preferring
// one whose colour sizes match exactly.
package com.here.sdk.mapviewlite;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES_BIT = 0x01;
    private static final int EGL_OPENGL_ES2_BIT = 0x04;
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    private final int red, green, blue, alpha, depth, stencil, glesVersion;

    ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil, int glesVersion) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.depth = depth;
        this.stencil = stencil;
        this.glesVersion = glesVersion;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int renderableType = glesVersion >= 3 ? EGL_OPENGL_ES3_BIT : glesVersion == 2 ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT;
        int[] attributes = {
                EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_NONE};
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, attributes, null, 0, count) || count[0] <= 0) {
            throw new IllegalArgumentException("no EGL config matches the requested sizes");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, attributes, configs, configs.length, count)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        for (int i = 0; i < count[0]; i++) {
            if (value(egl, display, configs[i], EGL10.EGL_RED_SIZE) == red
                    && value(egl, display, configs[i], EGL10.EGL_GREEN_SIZE) == green
                    && value(egl, display, configs[i], EGL10.EGL_BLUE_SIZE) == blue
                    && value(egl, display, configs[i], EGL10.EGL_ALPHA_SIZE) == alpha) {
                return configs[i];
            }
        }
        return configs[0];
    }

    private static int value(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : -1;
    }
}
