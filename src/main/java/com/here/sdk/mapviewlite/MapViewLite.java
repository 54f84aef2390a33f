package com.here.sdk.mapviewlite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.here.sdk.R;
import com.here.sdk.core.Point2D;
import com.here.sdk.core.engine.SDKNativeEngine;
import com.here.sdk.gestures.GestureDetector;
import com.here.sdk.gestures.Gestures;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The MapViewLite is a class to render a customizable map.
 * <p>
 * The MapViewLite can be instantiated either programmatically as shown in the following example or
 * by inflating a layout defining a
 * <code>&lt;com.here.sdk.mapviewlite.MapViewLite&gt;</code> element.
 * </p>
 *
 * <pre class="prettyprint">
 * FrameLayout rootLayout = new FrameLayout(this);
 *
 * // Instantiates a new MapViewLite.
 * MapViewLite mapViewLite = new MapViewLite(this);
 * rootLayout.addView(mapViewLite);
 *
 * setContentView(rootLayout);
 * </pre>
 *
 * <p>The MapViewLite manages the system resources that are needed to render the map.
 * It's lifecycle must be synchronized with that of the host Activity or Fragment.
 * To do so, the {@link #onResume} and {@link #onPause} methods of MapViewLite need to be called
 * whenever either the {@link Activity#onResume()} or {@link Activity#onPause()} methods of the
 * host Activity are called. If the MapViewLite is not inserted into the View hierarchy of an
 * Activity or Fragment, the {@link #onCreate} method of MapViewLite must be called before calling
 * the other methods of MapViewLite or they cause undefined behavior. Moreover, the
 * {@link #onDestroy} must be called when the Activity or Fragment is destroyed. The sample snippet
 * below demonstrates how to keep the host Activity and an embedded MapViewLite lifecycle-synced.
 * </p>
 * <pre>
 *     public class MainActivity extends AppCompatActivity {
 *
 *         private MapViewLite mapViewLite;
 *
 *         &#064;Override
 *         protected void onCreate(Bundle savedInstanceState) {
 *            super.onCreate(savedInstanceState);
 *            setContentView(R.layout.activity_main);
 *            mapViewLite = findViewById(R.id.map_view);
 *            mapViewLite.onCreate(savedInstanceState);
 *            mapViewLite.getMapScene().loadScene(mapScheme, callback);
 *         }
 *
 *         &#064;Override
 *         protected void onPause() {
 *            super.onPause();
 *            mapViewLite.onPause();
 *         }
 *
 *         &#064;Override
 *         protected void onResume() {
 *            super.onResume();
 *            mapViewLite.onResume();
 *         }
 *
 *         &#064;Override
 *         protected void onDestroy() {
 *            super.onDestroy();
 *            mapViewLite.onDestroy();
 *         }
 *
 *       ...
 *     }
 * </pre>
 *
 * @see <a href="https://developer.android.com/topic/libraries/architecture/lifecycle.html">Lifecycle Management</a>
 *
 */
public class MapViewLite extends FrameLayout {
    private static class SavedState extends View.BaseSavedState {
        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        /**
         * Either array may be null. Parcel writes and recreates a null array as null.
         */
        private byte[] mViewState = null;
        private byte[] mLayersState = null;

        private SavedState(Parcel in) {
            super(in);

            // The arrays must be read in the same order writeToParcel writes them: view state
            // first, then layers state.
            mViewState = in.createByteArray();
            mLayersState = in.createByteArray();
        }

        SavedState(Parcelable superState, byte[] viewState, byte[] layersState) {
            super(superState);

            mViewState = viewState;
            mLayersState = layersState;
        }

        public byte[] getLayersState() {
            return mLayersState;
        }

        public byte[] getViewState() {
            return mViewState;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // The write order must match the Parcel constructor. Reordering these calls would swap
            // the two states on restore.
            out.writeByteArray(mViewState);
            out.writeByteArray(mLayersState);
        }
    }

    protected SDKNativeEngine mSDKEngine;
    private long mTime = System.nanoTime();
    private MapOverlayManager mMapOverlayManager = new MapOverlayManager(this);
    private GLSurfaceView mGlSurfaceView;
    private MapRenderer mNativeRenderer;
    private DisplayMetrics mDisplayMetrics;
    private boolean mContinuousRendering = false;
    private boolean mSetZOrderOnTop = false;
    private boolean mDeferredCacheClear = false;
    private GestureDetector mGestureDetector;
    private long mMaxTilesCacheSize;
    private CaptureScreenshotCallback mScreenshotReadyCallback;

    public MapViewLite(Context context) {

        this(context, null);
    }

    public MapViewLite(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public MapViewLite(Context context, AttributeSet attrs, int defStyle) {

        this(null, context, attrs, defStyle);
    }

    public MapViewLite(SDKNativeEngine sdkNativeEngine,
                       Context context,
                       AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.MapViewLite, 0, 0);

        try {
            // This attribute is read here because it must be known before initGLSurfaceView calls
            // setZOrderOnTop.
            mSetZOrderOnTop =
                    typedArray.getBoolean(R.styleable.MapViewLite_setZOrderOnTop, false);
        } finally {
            // The TypedArray is recycled even if reading the attribute throws.
            typedArray.recycle();
        }

        // The engine is set up before the GL surface view, so mSDKEngine is set when onCreate
        // hands it to MapRenderer.
        initSDKEngine(sdkNativeEngine);
        initGLSurfaceView();
    }


    /**
     * Adds a {@link MapOverlay} to the map.
     *
     * @param mapOverlay overlay to be added to the map.
     */
    public void addMapOverlay(MapOverlay<?> mapOverlay) {
        if (mMapOverlayManager != null) {
            mMapOverlayManager.addMapOverlay(mapOverlay);
        }
    }

    /**
     * Requests a screenshot of the current frame.
     *
     * If the MapViewLite is not rendered, the callback is not invoked.
     *
     * This method must be invoked on the main thread.
     *
     * @param callback Called once the screenshot is ready.
     */
    public void captureScreenshot(CaptureScreenshotCallback callback) {
        // The screenshot is taken on the GL thread after the next rendered frame.
        mGlSurfaceView.queueEvent(() -> requestScreenshot(callback));
    }

    /**
     * Clears tiles cache.
     *
     * If MapViewLite is not yet initialized, this operation will be deferred until the MapViewLite is created.
     */
    public void clearTilesCache() {
        if (mNativeRenderer != null) {
            mNativeRenderer.clearTilesCache();
        } else {
            // A request made before onCreate is kept as a flag and carried out in onCreate.
            mDeferredCacheClear = true;
        }
    }

    /**
     * Gets the {@link Camera} of the map.
     * If the MapViewLite is not initialized yet , this method returns null.
     *
     * @return Camera object of the Map or null if called before onCreate has been called.
     */
    public Camera getCamera() {
        if (mNativeRenderer != null) {
            return mNativeRenderer.getCamera();
        }
        return null;
    }

    /**
     * Gets the {@link Gestures} of the map to set custom gestures behavior.
     * If the MapViewLite is not initialized yet , this method returns null.
     *
     * @return Gestures object of the Map or null if called before onCreate has been called.
     */
    public Gestures getGestures() {
        if (mGestureDetector != null) {
            return mGestureDetector.getGestures();
        }
        return null;
    }

    /**
     * Gets the {@link MapOverlay}s currently active in the map.
     *
     * @return List of active {@link MapOverlay}s.
     */
    public List<MapOverlay> getMapOverlays() {
        if (mMapOverlayManager != null) {
            return mMapOverlayManager.getMapOverlays();
        }
        return new ArrayList<>();
    }

    /**
     * Gets the MapScene of the map.
     * <p>
     * <p>The MapScene allows to control all the map components, such as loading a MapScheme,
     * enabling/disabling traffic or controlling the landmarks appearance. </p>
     *
     * @return the MapScene of the map.
     */
    public MapScene getMapScene() {
        if (mNativeRenderer != null) {
            return mNativeRenderer.getMapScene();
        }
        return null;
    }

    /**
     * Gets the tiles cache total size in bytes.
     *
     * If MapViewLite is not yet initialized, 0 is returned.
     *
     * @return size in bytes, or 0.
     */
    public long getTilesCacheSize() {
        // Returns 0 before onCreate, without asking the engine.
        return mNativeRenderer != null ? mNativeRenderer.getTilesCacheSize() : 0;
    }

    /**
     * Creates the MapView.
     *
     * <p>This method must be called on the main thread and from the same thread from which
     * the other methods of MapViewLite are called.</p>
     * <p>
     * <p>Warning: The MapView is not usable until the {@link MapViewLite} is created successfully.
     *
     * @param savedInstanceState The savedInstanceState can be used to restore a previous state.
     * @see #onDestroy
     */
    public void onCreate(Bundle savedInstanceState) {

        // The renderer takes the cache size in force at this moment. Changes through
        // setMaxTilesCacheSize after this point are stored but have no effect on it.
        mNativeRenderer = new MapRenderer(
                new AndroidTangramPlatformBridge(mGlSurfaceView), mSDKEngine, mMaxTilesCacheSize);

        // This applies a clearTilesCache() request made before onCreate. The flag is reset so the
        // cache is cleared only once.
        if (mDeferredCacheClear) {
            mNativeRenderer.clearTilesCache();

            mDeferredCacheClear = false;
        }

        // setRenderer must come before setRenderMode, because GLSurfaceView starts its GL thread
        // in setRenderer and rejects a render mode set before that.
        mGlSurfaceView.setRenderer(mGLRenderer);

        // The map is redrawn only on request unless mContinuousRendering is set. It is false in
        // this class, so the mode here is always RENDERMODE_WHEN_DIRTY.
        mGlSurfaceView.setRenderMode(
                mContinuousRendering ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Gestures become available only from this point on. Before it, onTouchEvent returns false
        // and getGestures returns null.
        mGestureDetector = new GestureDetector(mNativeRenderer.getGestureDetector());
    }

    /**
     * Destroys the MapView.
     *
     * @see #onCreate
     */
    public void onDestroy() {
        mNativeRenderer.dispose();

        // After destroy, overlay calls do nothing and getMapOverlays returns an empty list,
        // because those methods check for null.
        mMapOverlayManager = null;

        // Clearing the engine makes pickMapItems return early after destroy.
        mSDKEngine = null;
    }

    /**
     * Clean up any unused resources to save memory.
     */
    public void onLowMemory() {
        if (mNativeRenderer != null) {
            mNativeRenderer.onLowMemory();
        }
    }

    /**
     * Notifies the MapView when the parent Activity is paused.
     * <p>
     * <b>Note:</b> Make sure to call this method in the corresponding
     * <code>Activity.onPause()</code> method.</p>
     * <p>
     * This method must be invoked on the main thread.
     *
     * @see Activity#onPause()
     * @see #onResume()
     */
    public void onPause() {

        mGlSurfaceView.onPause();
    }

    /**
     * Restores the state of the {@link MapViewLite}.
     * This method must be invoked on the main thread.
     *
     * @param state The Parcelable previously returned by {@link #onSaveInstanceState}.
     * @see View#onSaveInstanceState
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State saved before onCreate, or state that is not a SavedState, is passed to the
        // superclass unchanged. The map state can only be restored into an existing renderer.
        if (!(state instanceof SavedState) || (mNativeRenderer == null)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = ((SavedState) state);

        // The superclass gets its own wrapped state, not the SavedState, so View's state checks
        // see what it saved.
        super.onRestoreInstanceState(savedState.getSuperState());

        mNativeRenderer.restoreViewState(savedState.getViewState());
        getMapScene().restoreLayersState(savedState.getLayersState());
    }

    /**
     * Notifies the MapView that the parent Activity is being resumed.
     * <p>
     * <b>Note:</b> Make sure to call this method in the corresponding
     * <code>Activity.onResume()</code> method.</p>
     * <p>
     * This method must be invoked on the main thread.
     *
     * @see Activity#onResume()
     * @see #onPause()
     */
    public void onResume() {

        mGlSurfaceView.onResume();
    }

    /**
     * Saves the state of the {@link MapViewLite}.
     * This method must be invoked on the main thread.
     *
     * @return A Parcelable containing the current view state, or the superclass state if not initialized.
     * @see View#onRestoreInstanceState(Parcelable)
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        if (mNativeRenderer != null) {
            // Both byte arrays come from the native side and are stored without reading them. This
            // state is produced only after onCreate, which matches the check in
            // onRestoreInstanceState.
            byte[] viewState = mNativeRenderer.saveViewState();
            byte[] layersState = getMapScene().saveLayersState();

            return new SavedState(superState, viewState, layersState);
        }

        return superState;
    }

    /**
     * Notifies the MapViewLite of the motion event.
     * This method must be invoked on the main thread.
     *
     * @param motionEvent The touch event.
     * @return false if the underlying map is not initialized, true otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (mGestureDetector != null) {
            mGestureDetector.processMotionEvent(motionEvent);

            // Every event is reported as handled once gestures exist, so parents do not receive
            // it.
            return true;
        }

        return false;
    }

    /**
     * Queries the details of map items that were rendered at the given point, in pixel coordinates.
     *
     * This method must be invoked on the main thread.
     *
     * @param centerInPixel The center coordinate, in pixels, of the rectangle that encloses
     *                      the area in which to search for map items.
     * @param sidesLengthInPixels The length, in pixels, of the sides of the rectangle
     *                            that encloses the area in which to search for map items.
     * @param callback The callback used to query the results found at the given point.
     *
     */
    public void pickMapItems(Point2D centerInPixel,
                             double sidesLengthInPixels,
                             final PickMapItemsCallback callback) {
        // Picking does nothing before onCreate or after onDestroy, and the callback is then never
        // called.
        if (mNativeRenderer == null || mSDKEngine == null) {
            return;
        }

        mNativeRenderer.pickMapItems(centerInPixel, sidesLengthInPixels, callback);
    }

    /**
     * Removes a {@link MapOverlay} to the map.
     *
     * @param mapOverlay overlay to be removed from the map.
     */
    public void removeMapOverlay(MapOverlay<?> mapOverlay) {
        if (mMapOverlayManager != null) {
            mMapOverlayManager.removeMapOverlay(mapOverlay);
        }
    }

    /**
     * Sets the EGL context factory.
     * See {@link GLSurfaceView#setEGLContextFactory(GLSurfaceView.EGLContextFactory)} for details.
     *
     * @param factory The EGLContextFactory that will be used to create contexts.
     */
    public void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) {
        mGlSurfaceView.setEGLContextFactory(factory);
    }

    /**
     * Sets the maximum size of the tiles cache in bytes. Negative values are interpreted as 0.
     *
     * If MapViewLite is not yet initialized, the maximum size defaults to the one from the backing
     * SDKNativeEngine. This value may only be inspected once the MapViewLite is created. Once the
     * MapViewLite is created, it is not possible to configure the maximum size of the tiles cache.
     *
     * @param size The maximum size of the tiles cache in bytes.
     * @return true if the MapViewLite is not yet created and the maximum cache size value is persisted for use upon
     * MapViewLite creation. Return false if the MapViewLite is already created.
     */
    @Deprecated
    public boolean setMaxTilesCacheSize(long size) {
        // Negative sizes are clamped to 0. The return value only reports whether onCreate has run
        // yet.
        mMaxTilesCacheSize = Math.max(0, size);

        return mNativeRenderer == null;
    }

    /**
     * Sets the watermark placement and margins, in dp, if any.
     *
     * The maximum margin value from each of the sides is taken to avoid inconsistencies.
     * In other words, the effective margins will be [margin, margin, margin, margin].
     *
     * @param placement The watermark placement.
     * @param margin    The required margin from each side.
     */
    public void setWatermarkPosition(WatermarkPlacement placement, int margin) {
        if (mNativeRenderer != null) {
            // Negative margins are clamped to 0 before being widened to long.
            mNativeRenderer.setWatermarkPosition(placement, margin < 0 ? 0L : margin);
        }
    }

    private static void deliverScreenshot(CaptureScreenshotCallback callback, Bitmap bitmap) {
        callback.onScreenshotCaptured(bitmap);
    }

    private void requestScreenshot(CaptureScreenshotCallback callback) {
        // This runs on the GL thread through queueEvent, which is the same thread that reads and
        // clears the field in onDrawFrame.
        mScreenshotReadyCallback = callback;

        // The render request makes sure a frame is drawn even in RENDERMODE_WHEN_DIRTY. Without
        // it, the pending callback would wait until something else dirtied the map.
        mGlSurfaceView.requestRender();
    }

    private Bitmap createBitmapFromGLSurface(int width, int height, GL10 gl) {
        // Two buffers of width * height ints are needed because the flipped rows cannot be written
        // in place over rows that are still unread. A 1080x1920 surface needs about 2,073,600
        // ints, roughly 8 MB, for each buffer.
        int[] bitmapBuffer = new int[width * height];
        int[] bitmapSource = new int[width * height];

        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try {
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;

            for (int i = 0; i < height; i++) {
                offset1 = i * width;
                // GL rows start at the bottom of the surface and Bitmap rows start at the top, so
                // source row i is written to row height - i - 1. With height 3, row 0 goes to row
                // 2 and row 2 goes to row 0.
                offset2 = (height - i - 1) * width;

                for (int j = 0; j < width; j++) {
                    // glReadPixels writes RGBA bytes, so on a little-endian device each int holds
                    // the bytes as 0xAABBGGRR. Android's ARGB_8888 ints expect 0xAARRGGBB, so only
                    // red and blue swap places. For example, 0xFF112233 becomes 0xFF332211, with
                    // alpha and green kept in place by the 0xff00ff00 mask.
                    int texturePixel = bitmapBuffer[offset1 + j];
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = ((texturePixel & 0xff00ff00) | red | blue);

                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            return null;
        }

        return Bitmap.createBitmap(bitmapSource, width, height, Bitmap.Config.ARGB_8888);
    }

    private void initGLSurfaceView() {
        mDisplayMetrics = getResources().getDisplayMetrics();

        mGlSurfaceView = new GLSurfaceView(getContext());
        // The surface requests an OpenGL ES 2 context.
        mGlSurfaceView.setEGLContextClientVersion(2);
        // The EGL context is kept across onPause, so GL resources survive a pause and resume where
        // the device allows it.
        mGlSurfaceView.setPreserveEGLContextOnPause(true);
        mGlSurfaceView.setEGLConfigChooser(new ConfigChooser(8,8,8,0,16,0,2));
        mGlSurfaceView.setPreserveEGLContextOnPause(true);
        // With this set to true, the map surface is drawn above the window, including the window's
        // other views.
        mGlSurfaceView.setZOrderOnTop(mSetZOrderOnTop);

        addView(mGlSurfaceView);
    }

    private void initSDKEngine(SDKNativeEngine sdkNativeEngine) {
        mSDKEngine = sdkNativeEngine;

        // Fall back to the shared SDKNativeEngine when no instance is passed.
        if (mSDKEngine == null) {
            // The engine must exist by this point, because its options are read right after. The
            // view constructors that take no engine rely on this shared instance.
            mSDKEngine = SDKNativeEngine.getSharedInstance();
        }

        // Negative engine cache sizes become 0. This value is the default unless
        // setMaxTilesCacheSize runs before onCreate.
        mMaxTilesCacheSize = Math.max(0, mSDKEngine.getOptions().cacheSizeInBytes);
    }

    private final GLSurfaceView.Renderer mGLRenderer = new GLSurfaceView.Renderer() {
        @Override
        public void onDrawFrame(GL10 gl) {
            long time = System.nanoTime();
            // Nanoseconds are turned into seconds. A frame 16,666,667 ns after the previous one
            // gives a delta of about 0.0167. The first frame measures from when the view was
            // constructed, not from the previous frame.
            float delta = (time - mTime) / 1000000000.0f;

            mTime = time;
            mNativeRenderer.updateRenderState(delta);
            mNativeRenderer.render();

            // The screenshot is read after render() so that it holds the frame just drawn.
            takePendingScreenshot(gl);
        }

        private void takePendingScreenshot(GL10 gl) {
            // Bail out early if there is no callback to service
            if (mScreenshotReadyCallback == null) {
                return;
            }

            // Extract the pending screenshot callback and clear the member field
            final CaptureScreenshotCallback callback = mScreenshotReadyCallback;
            mScreenshotReadyCallback = null;

            Bitmap bitmap = createBitmapFromGLSurface(
                    mGlSurfaceView.getWidth(), mGlSurfaceView.getHeight(), gl);

            // Schedule the invocation of the callback for the next iteration of the main loop
            new Handler(Looper.getMainLooper()).post(() -> deliverScreenshot(callback, bitmap));
        }

        @Override
        public void onSurfaceChanged(GL10 gl,
                                     int width,
                                     int height) {
            // The pixel scale is set before resize, so the new size is laid out with the current
            // screen density.
            mNativeRenderer.setPixelScale(mDisplayMetrics.density);
            mNativeRenderer.resize(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl,
                                     EGLConfig config) {
            // This runs on the GL thread each time a new EGL surface and context are created, so
            // GL setup is redone after a context is lost.
            mNativeRenderer.setupGl();
        }
    };

    /**
     * The callback used to deliver the result of {@link MapViewLite#captureScreenshot}.
     */
    public interface CaptureScreenshotCallback {
        /**
         * Called once the screenshot is ready.
         *
         * @param bitmap The Bitmap containing the MapView's framebuffer pixel data.
         */
        void onScreenshotCaptured(Bitmap bitmap);
    }
}
