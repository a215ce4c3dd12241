/*
 * Checks that the watch's pressure request is answered with the pressure at the phone's location.
 * Two places are given pressures in the stub weather service, and the phone is placed at the first
 * place's coordinates through CoreService's location service. The test waits for the 0x57/0x09
 * answer and reads it as a 4-byte little-endian integer.
 */
package com.cyrero.movetime.wifiwatch.smartband2.slffetcher;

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
public class SlfFetcherTaskTest {

    /** The watch asks for the sea-level pressure (SET_PRESSURE) and gets the one of the phone's place, in Pa. */
    @Test
    public void watchGetsThePressureWhereThePhoneIs() throws Exception {
        try (LinkedApp linked = LinkedApp.withBoundWatch()) {
            // The phone is placed at these coordinates below, so the answer must carry 1021 and
            // not the 998 of the second place.
            linked.weather().place("623", "Lyon", 45.76, 4.84).pressure(1021);
            linked.weather().place("254946", "Oslo", 59.91, 10.75).pressure(998);
            linked.pump(() -> BtStateManager.getInstance().isBleConnected());
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(45.76);
            here.setLongitude(4.84);
            here.setTime(System.currentTimeMillis());
            // Robolectric keeps a location service per context: the one of CoreService, whose tasks locate the phone
            shadowOf(linked.service(CoreService.class).getSystemService(LocationManager.class)).simulateLocation(here);

            // The watch's request and the phone's answer use the same pair, 0x57/0x09.
            linked.watch.send(0x57, 0x09, new byte[]{0});
            linked.pump(() -> linked.received(0x57, 0x09).size() > 0);

            byte[] pressure = linked.received(0x57, 0x09).get(0).items.get(0);
            assertEquals(4, pressure.length);
            // 1021 times 100 gives 102100, the value in pascals that the documented answer
            // carries.
            assertEquals(102100, ByteBuffer.wrap(pressure).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }
    }
}
