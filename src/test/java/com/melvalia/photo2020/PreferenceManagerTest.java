/*
 * Checks that PreferenceManager returns defaults for keys that were never written: true for
 * booleans, zero for numbers and an empty string for strings. It also checks that written values
 * are read back after init and getInstance are called again on the same application.
 */
package com.melvalia.photo2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    @Test
    public void keepsValuesAndReadsDefaultsForMissingKeys() {
        PreferenceManager.init(RuntimeEnvironment.getApplication());
        PreferenceManager preferences = PreferenceManager.getInstance();
        assertTrue(preferences.getBoolean("flag"));
        assertEquals(0, preferences.getInt("count"));
        assertEquals(0L, preferences.getLong("time"));
        assertEquals("", preferences.getString("name"));

        preferences.putBoolean("flag", false);
        preferences.putInt("count", 7);
        // 1L << 40 is beyond the int range, so this checks that longs are stored without being cut
        // to 32 bits.
        preferences.putLong("time", 1L << 40);
        preferences.putString("name", "photo");
        // Calling init again and taking a new instance shows that the values come from storage and
        // not from the earlier instance.
        PreferenceManager.init(RuntimeEnvironment.getApplication());
        preferences = PreferenceManager.getInstance();
        assertFalse(preferences.getBoolean("flag"));
        assertEquals(7, preferences.getInt("count"));
        assertEquals(1L << 40, preferences.getLong("time"));
        assertEquals("photo", preferences.getString("name"));
    }
}
