/*
 * Checks that the location refresh on the watch settings screen ends with the city that matches
 * the phone's position. Two places are registered with the weather server, and the settings screen
 * is opened from the hub once the link is up. The test clicks refresh, then feeds a GPS fix
 * through CoreService's location manager until the city label fills.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.ShadowLocationServices;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch", shadows = ShadowLocationServices.class)
public class GoWatchSettingsActivityTest {

    /** The refresh icon of the watch settings finds the city where the phone is through the weather replacement and shows it. */
    @Test
    public void refreshShowsTheCityOfThePhone() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            // Two places are registered so the lookup has to choose by coordinates; the fix used
            // below matches only the second.
            linked.weather().place("623", "Lyon", 45.76, 4.84);
            linked.weather().place("254946", "Oslo", 59.91, 10.75);
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());
            WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
            hub.findViewById(R.id.watch_settings_layout).performClick();
            GoWatchSettingsActivity settings = linked.next(hub, GoWatchSettingsActivity.class);

            settings.findViewById(R.id.locatin_refresh_icon).performClick();

            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(59.91);
            here.setLongitude(10.75);
            here.setTime(System.currentTimeMillis());
            // Robolectric keeps a location service per context: the one of CoreService, whose tasks locate the phone
            LocationManager locations = linked.service(CoreService.class).getSystemService(LocationManager.class);
            TextView city = settings.findViewById(R.id.location_city_text);
            // The fix is simulated again on every pump round, so a listener registered at any
            // point after the click still receives it. The wait ends at the first non-empty city
            // text.
            linked.pump(() -> {
                shadowOf(locations).simulateLocation(here);
                return city.getText().length() > 0;
            });
            assertEquals("Oslo", city.getText().toString());
        }
    }
}
