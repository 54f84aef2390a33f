// Stand-in for the HERE SDK's native map renderer (not served here, and a renderer is not rebuilt): it
// keeps the map's state in fields and draws nothing. The view state (camera and watermark) is saved to
// bytes and restored from them for real; no tiles are ever loaded, so the tiles cache stays empty.
// Called from the main thread and from the GL thread, hence synchronized.
package com.here.sdk.mapviewlite;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.here.sdk.core.Point2D;
import com.here.sdk.core.engine.SDKNativeEngine;
import com.here.sdk.gestures.Gestures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class MapRenderer {
    private static final String TAG = "MapRenderer";

    private final AndroidTangramPlatformBridge bridge;
    private final SDKNativeEngine engine;
    private final long maxTilesCacheSize;
    private final Camera camera = new Camera();
    private final MapScene mapScene = new MapScene();
    private final Gestures gestures = new Gestures();
    private long tilesCacheSize = 0;
    private WatermarkPlacement watermarkPlacement = WatermarkPlacement.BOTTOM_CENTER;
    private long watermarkMargin = 0;
    private float pixelScale = 1f;
    private int width;
    private int height;
    private boolean glReady;
    private double elapsedSeconds;
    private long framesRendered;
    private boolean disposed;

    MapRenderer(AndroidTangramPlatformBridge bridge, SDKNativeEngine engine, long maxTilesCacheSize) {
        this.bridge = bridge;
        this.engine = engine;
        this.maxTilesCacheSize = maxTilesCacheSize;
    }

    Camera getCamera() {
        return camera;
    }

    MapScene getMapScene() {
        return mapScene;
    }

    Gestures getGestureDetector() {
        return gestures;
    }

    synchronized void clearTilesCache() {
        tilesCacheSize = 0;
    }

    synchronized long getTilesCacheSize() {
        return tilesCacheSize;
    }

    void onLowMemory() {
        clearTilesCache();
    }

    synchronized void dispose() {
        disposed = true;
        glReady = false;
        tilesCacheSize = 0;
    }

    synchronized void setWatermarkPosition(WatermarkPlacement placement, long margin) {
        watermarkPlacement = placement;
        watermarkMargin = margin;
    }

    synchronized byte[] saveViewState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeDouble(camera.targetLatitude);
            out.writeDouble(camera.targetLongitude);
            out.writeDouble(camera.zoomLevel);
            out.writeDouble(camera.bearing);
            out.writeDouble(camera.tilt);
            out.writeUTF(watermarkPlacement.name());
            out.writeLong(watermarkMargin);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Null or unreadable bytes leave the state as it is. */
    void restoreViewState(byte[] state) {
        if (state == null) {
            return;
        }
        synchronized (this) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(state))) {
                double latitude = in.readDouble(), longitude = in.readDouble(), zoom = in.readDouble();
                double bearing = in.readDouble(), tilt = in.readDouble();
                WatermarkPlacement placement = WatermarkPlacement.valueOf(in.readUTF());
                long margin = in.readLong();
                camera.targetLatitude = latitude;
                camera.targetLongitude = longitude;
                camera.zoomLevel = zoom;
                camera.bearing = bearing;
                camera.tilt = tilt;
                watermarkPlacement = placement;
                watermarkMargin = margin;
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "view state not restored", e);
                return;
            }
        }
        bridge.requestRender();
    }

    /** Nothing is drawn, so nothing is found; the callback hears an empty list on the main thread. */
    void pickMapItems(Point2D centerInPixel, double sidesLengthInPixels, PickMapItemsCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapItemsPicked(new ArrayList<>()));
    }

    synchronized void setupGl() {
        glReady = !disposed;
    }

    synchronized void setPixelScale(float scale) {
        pixelScale = scale;
    }

    synchronized void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    synchronized void updateRenderState(float deltaSeconds) {
        elapsedSeconds += deltaSeconds;
    }

    synchronized void render() {
        if (glReady) {
            framesRendered++;
        }
    }
}
