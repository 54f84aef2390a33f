// Stand-in for the HERE SDK's MapScene (not served here): the map's layers, by name, with their
// visibility. saveLayersState() and restoreLayersState() turn them into bytes and back; restoring
// null or unreadable bytes leaves the layers as they are. loadScene keeps the scheme and reports the
// scene loaded: there are no map data here to load.
package com.here.sdk.mapviewlite;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MapScene {
    private static final String TAG = "MapScene";

    final Map<String, Boolean> layerVisibility = new LinkedHashMap<>();
    MapScheme scheme;

    public interface LoadSceneCallback {
        void onLoadScene(ErrorCode errorCode);
    }

    public enum ErrorCode {
        INVALID_SCENE
    }

    MapScene() {
    }

    public void loadScene(MapScheme scheme, LoadSceneCallback callback) {
        this.scheme = scheme;
        callback.onLoadScene(null);
    }

    public synchronized byte[] saveLayersState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(layerVisibility.size());
            for (Map.Entry<String, Boolean> layer : layerVisibility.entrySet()) {
                out.writeUTF(layer.getKey());
                out.writeBoolean(layer.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public synchronized void restoreLayersState(byte[] state) {
        if (state == null) {
            return;
        }
        Map<String, Boolean> restored = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(state))) {
            for (int i = in.readInt(); i > 0; i--) {
                restored.put(in.readUTF(), in.readBoolean());
            }
        } catch (IOException e) {
            Log.w(TAG, "layers state not restored", e);
            return;
        }
        layerVisibility.clear();
        layerVisibility.putAll(restored);
    }
}
