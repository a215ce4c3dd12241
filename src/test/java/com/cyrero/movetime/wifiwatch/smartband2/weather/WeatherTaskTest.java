package com.cyrero.movetime.wifiwatch.smartband2.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.cyrero.movetime.LinkedApp;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class WeatherTaskTest {

    /**
     * The weather replacement knows Lyon and Oslo; the phone is in Oslo when the watch asks for the
     * weather: the reply holds Oslo's weather now and its two-day forecast. The watch then asks for
     * the hourly forecast, of the city just found, and asks again once the service is down.
     */
    @Test
    public void watchGetsTheWeatherWhereThePhoneIs() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            long day = 1700006400L;
            linked.weather().place("623", "Lyon", 45.76, 4.84).now(day + 43200, "Sunny", 1, true, 21.5f)
                    .day(day, 2, 34, 12.5f, 23f, day + 25200, day + 61200)
                    .day(day + 86400, 3, 35, 11f, 20.5f, day + 111600, day + 147600);
            linked.weather().place("254946", "Oslo", 59.91, 10.75).now(day + 43200, "Rain", 18, true, -2f)
                    .day(day, 18, 40, -5f, 1.5f, day + 30600, day + 52200)
                    .day(day + 86400, 22, 44, -7.5f, -1f, day + 117000, day + 138600)
                    .hour(day + 46800, 18, true, -1.5f).hour(day + 50400, 22, true, -3f);
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());

            ByteBuffer reply = askWeather(linked, 59.91, 10.75);

            // now: 6 time bytes, icon, daytime, °C and °F (f32); then the days: count, each 19 bytes
            assertEquals(18, reply.get(6));
            assertEquals(-2f, reply.getFloat(8), 0f);
            assertEquals(28.4f, reply.getFloat(12), 0.01f);
            assertEquals(2, reply.get(16));
            assertEquals(18, reply.get(17 + 3));
            assertEquals(40, reply.get(17 + 4));
            assertEquals(-5f, reply.getFloat(17 + 5), 0f);
            assertEquals(1.5f, reply.getFloat(17 + 9), 0f);
            assertEquals(22, reply.get(17 + 19 + 3));
            assertEquals(-7.5f, reply.getFloat(17 + 19 + 5), 0f);

            linked.watch.send(0x60, 0x03, new byte[]{0});
            linked.pump(() -> !linked.received(0x60, 0x03).isEmpty());
            // count, the first hour's date (3 bytes), then each hour: hour, icon, °C (f32)
            ByteBuffer hours = ByteBuffer.wrap(linked.received(0x60, 0x03).get(0).items.get(0)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(2, hours.get(0));
            assertEquals(22, hours.get(4 + 6 + 1));
            assertEquals(-3f, hours.getFloat(4 + 6 + 2), 0f);

            // The weather service can no longer be reached: the watch is told so, not sent the
            // hours it already has.
            linked.weather().stop();
            linked.watch.send(0x60, 0x03, new byte[]{0});
            linked.pump(() -> !linked.received(0x60, 0x06).isEmpty() || linked.received(0x60, 0x03).size() > 1);
            assertEquals(1, linked.received(0x60, 0x06).size());
            assertEquals(1, linked.received(0x60, 0x03).size());
        }
    }

    /** The phone's GPS reports the place; the watch sends GET_WEATHER_INFO; the app's reply. */
    private static ByteBuffer askWeather(LinkedApp linked, double latitude, double longitude) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // Robolectric keeps a location service per context: the one of CoreService, whose tasks locate the phone
        LocationManager locations = linked.service(CoreService.class).getSystemService(LocationManager.class);
        linked.watch.send(0x60, 0x05, new byte[]{0});
        linked.pump(() -> {
            shadowOf(locations).simulateLocation(here);
            return !linked.received(0x60, 0x05).isEmpty();
        });
        return ByteBuffer.wrap(linked.received(0x60, 0x05).get(0).items.get(0)).order(ByteOrder.LITTLE_ENDIAN);
    }
}
