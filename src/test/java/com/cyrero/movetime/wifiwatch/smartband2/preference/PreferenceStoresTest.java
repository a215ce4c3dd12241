/*
 * Checks the two kinds of preference store. NamedPreferences keeps one file per name, as with one
 * per device serial. UserPreferences keeps each user's profile in a separate store, chosen by the
 * current user id or by an id passed in directly. Values are written, the current user is switched
 * and reset, and then they are read back and cleared.
 */
package com.cyrero.movetime.wifiwatch.smartband2.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest {

    @Test
    public void storesKeepValuesPerDeviceSerialAndPerUser() {
        Context context = RuntimeEnvironment.getApplication();

        // per device serial: one file per name, read back by a new store of the same name
        new NamedPreferences(context, "settings_sync_A1").edit().putBoolean("key_setting_message", true).commit();
        new NamedPreferences(context, "settings_sync_B2").edit().putBoolean("key_setting_message", false).commit();
        // commit() writes synchronously, so a fresh store of the same name reads the value back at
        // once.
        SharedPreferences watchA = new NamedPreferences(context, "settings_sync_A1");
        assertTrue(watchA.getBoolean("key_setting_message", false));
        assertFalse(new NamedPreferences(context, "settings_sync_B2").getBoolean("key_setting_message", true));

        // per user: each user's profile in his own file
        UserPreferences.setUserId("u1");
        UserPreferences.getInstance(context).setNickname("Ann");
        UserPreferences.setUserId("u2");
        // u2 has written nothing yet, so its store returns the default "" rather than u1's "Ann".
        assertEquals("", UserPreferences.getInstance(context).getNickname(""));
        UserPreferences.getInstance(context).setNickname("Bob");

        UserPreferences.reset();
        UserPreferences.setUserId("u1");
        // After reset(), getInstance must still give u1 the "Ann" written earlier, so the value
        // lives in u1's store and not in the instance that wrote it.
        UserPreferences ann = UserPreferences.getInstance(context);
        assertEquals("Ann", ann.getNickname(""));
        // The two-argument getInstance reads a named user's store without changing the current
        // user.
        assertEquals("Bob", UserPreferences.getInstance(context, "u2").getNickname(""));

        // clear() empties only u1's store: u2 keeps "Bob".
        ann.clear();
        assertEquals("", UserPreferences.getInstance(context, "u1").getNickname(""));
        assertEquals("Bob", UserPreferences.getInstance(context, "u2").getNickname(""));
    }
}
