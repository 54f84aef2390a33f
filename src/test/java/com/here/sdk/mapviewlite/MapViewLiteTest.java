/*
 * Checks MapViewLite's lifecycle rules under Robolectric: cache calls before and after onCreate,
 * saved-state round trips, and overlays and picking after onDestroy. Private fields are read by
 * reflection, and saved states are compared by their Parcel bytes.
 */
package com.here.sdk.mapviewlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.Point2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MapViewLiteTest {

    /**
     * Reads a private field by name. If the field is renamed in MapViewLite, getDeclaredField
     * throws NoSuchFieldException and the test fails.
     */
    private static Object field(MapViewLite view, String name) throws Exception {
        Field field = MapViewLite.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /**
     * Flattens a saved state into bytes so that two states can be compared by content.
     */
    private static byte[] bytes(Parcelable state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    @Test
    public void cacheRulesBeforeAndAfterOnCreate() throws Exception {
        MapViewLite view = new MapViewLite(RuntimeEnvironment.getApplication());
        // Before onCreate, clearing is only flagged for later. setMaxTilesCacheSize returns true
        // and stores a negative size as 0.
        view.clearTilesCache();
        assertTrue((Boolean) field(view, "mDeferredCacheClear"));
        assertTrue(view.setMaxTilesCacheSize(-5));
        assertEquals(0L, field(view, "mMaxTilesCacheSize"));

        // onCreate consumes the pending clear. After it, the size is stored as given and
        // setMaxTilesCacheSize returns false.
        view.onCreate(null);
        assertFalse((Boolean) field(view, "mDeferredCacheClear"));
        assertFalse(view.setMaxTilesCacheSize(1024));
        assertEquals(1024L, field(view, "mMaxTilesCacheSize"));
    }

    @Test
    public void stateIsSavedAndRestoredThroughTheRenderer() {
        MapViewLite first = new MapViewLite(RuntimeEnvironment.getApplication());
        first.onCreate(null);
        MapViewLite second = new MapViewLite(RuntimeEnvironment.getApplication());
        second.onCreate(null);
        // Moving the watermark changes the first view's state, so its saved bytes differ from
        // those of the untouched second view.
        first.setWatermarkPosition(WatermarkPlacement.BOTTOM_LEFT, 12);
        Parcelable saved = first.onSaveInstanceState();
        assertNotEquals(bytes(saved).length, 0);
        assertFalse(java.util.Arrays.equals(bytes(saved), bytes(second.onSaveInstanceState())));

        second.onRestoreInstanceState(saved);
        // After the restore, the second view saves byte-for-byte the same state, so restoring
        // covers everything that saving writes.
        assertArrayEquals(bytes(saved), bytes(second.onSaveInstanceState()));
    }

    @Test
    public void overlaysAndPickingStopAfterOnDestroy() {
        MapViewLite view = new MapViewLite(RuntimeEnvironment.getApplication());
        view.onCreate(null);
        MapOverlay<View> overlay = new MapOverlay<>(new View(RuntimeEnvironment.getApplication()), new GeoCoordinates(44.8, 20.4));
        view.addMapOverlay(overlay);
        assertEquals(1, view.getMapOverlays().size());

        view.onDestroy();
        // After onDestroy, adding an overlay is ignored and the list reads empty, even though it
        // held one before.
        view.addMapOverlay(overlay);
        assertTrue(view.getMapOverlays().isEmpty());
        boolean[] picked = {false};
        view.pickMapItems(new Point2D(1, 1), 10, items -> picked[0] = true);
        // Runs queued main-thread work, so any pick callback posted there would have run before
        // the check below.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(picked[0]);
    }
}
