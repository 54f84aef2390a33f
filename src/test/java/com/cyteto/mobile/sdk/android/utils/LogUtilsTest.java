/*
 * Checks the shared set of enabled log levels kept on LogUtils' companion object.
 */
package com.cyteto.mobile.sdk.android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {
    private static final LogUtils.Companion LOG = LogUtils.Companion;

    /**
     * The level set lives on the companion and outlasts each test, so every level is removed
     * afterwards.
     */
    @After
    public void tearDown() {
        for (LogLevel level : LogLevel.values()) LOG.removeLevel(level);
    }

    @Test
    public void levelsStartOffAndAllStandsForEachOtherLevel() {
        assertFalse(LOG.containsLevel(LogLevel.DEBUG));
        LOG.addLevel(LogLevel.ERROR);
        assertTrue(LOG.containsLevel(LogLevel.ERROR));
        assertFalse(LOG.containsLevel(LogLevel.DEBUG));

        LOG.addLevel(LogLevel.WARN, LogLevel.ALL);
        for (LogLevel level : LogLevel.values()) {
            // This XOR requires every level except ALL to be enabled, and ALL itself not to be
            // stored, once ALL has been added.
            assertTrue(level == LogLevel.ALL ^ LOG.containsLevel(level));
        }
        // Removing ALL, which was never stored, leaves the levels it enabled in place.
        LOG.removeLevel(LogLevel.ALL);
        assertTrue(LOG.containsLevel(LogLevel.VERBOSE));
    }
}
