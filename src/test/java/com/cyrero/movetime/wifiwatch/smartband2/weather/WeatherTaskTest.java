package com.cyrero.movetime.wifiwatch.smartband2.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.DaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.IBleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.watch.StubWatch;
import stubserver.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class WeatherTaskTest {
    private final List<ServiceController<?>> services = new ArrayList<>();
    private LocalHosts hosts;
    /** The tasks' context. */
    private Service core;
    private StubWatch watch;
    private WeatherServer weather;

    @After
    public void stop() {
        services.forEach(ServiceController::destroy);
        watch.stop();
        hosts.close();
        weather.stop();
        System.clearProperty("weather.server");
    }

    /**
     * The weather replacement knows Lyon and Oslo; the phone is in Oslo when the watch asks for the
     * weather: the reply holds Oslo's weather now and its two-day forecast. The watch then asks for
     * the hourly forecast, of the city just found.
     */
    @Test
    public void watchGetsTheWeatherWhereThePhoneIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        weather = WeatherServer.start();
        System.setProperty("weather.server", weather.server());
        long day = 1700006400L;
        weather.place("623", "Lyon", 45.76, 4.84).now(day + 43200, "Sunny", 1, true, 21.5f)
                .day(day, 2, 34, 12.5f, 23f, day + 25200, day + 61200)
                .day(day + 86400, 3, 35, 11f, 20.5f, day + 111600, day + 147600);
        weather.place("254946", "Oslo", 59.91, 10.75).now(day + 43200, "Rain", 18, true, -2f)
                .day(day, 18, 40, -5f, 1.5f, day + 30600, day + 52200)
                .day(day + 86400, 22, 44, -7.5f, -1f, day + 117000, day + 138600)
                .hour(day + 46800, 18, true, -1.5f).hour(day + 50400, 22, true, -3f);
        startLinkedApp(app);

        ByteBuffer reply = askWeather(59.91, 10.75);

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

        watch.send(0x60, 0x03, new byte[]{0});
        pump(() -> !replies(0x60, 0x03).isEmpty());
        // count, the first hour's date (3 bytes), then each hour: hour, icon, °C (f32)
        ByteBuffer hours = ByteBuffer.wrap(replies(0x60, 0x03).get(0)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, hours.get(0));
        assertEquals(22, hours.get(4 + 6 + 1));
        assertEquals(-3f, hours.getFloat(4 + 6 + 2), 0f);
    }

    /** The phone's GPS reports the place; the watch sends GET_WEATHER_INFO; the app's reply. */
    private ByteBuffer askWeather(double latitude, double longitude) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // Robolectric keeps a location service per context: the one of CoreService, whose tasks locate the phone
        LocationManager locations = core.getSystemService(LocationManager.class);
        watch.send(0x60, 0x05, new byte[]{0});
        pump(() -> {
            shadowOf(locations).simulateLocation(here);
            return !replies(0x60, 0x05).isEmpty();
        });
        return ByteBuffer.wrap(replies(0x60, 0x05).get(0)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private List<byte[]> replies(int model, int event) {
        List<byte[]> replies = new ArrayList<>();
        for (StubWatch.Frame frame : watch.received()) {
            if (frame.model == model && frame.event == event) {
                replies.add(frame.items.get(0));
            }
        }
        return replies;
    }

    /** The app with the user's watch bound and in reach, its link up as WatchLinkTest brings it up. */
    private void startLinkedApp(Application app) throws Exception {
        hosts = LocalHosts.start(app, "1.0");
        watch = new StubWatch("00:11:22:33:44:55", "MOVETIME WIFI WATCH", new byte[]{2, 0, 0, 0});
        CloudRequest.setUserId("u1");
        Tracker.saveTracker(app, "MOVETIME WIFI WATCH", "00:11:22:33:44:55", 1);
        Tracker.setBindAddress("00:11:22:33:44:55", app);
        ServiceController<?> link = null;
        for (Class<? extends Service> type : List.of(DaemonService.class, CoreService.class, BleCmdService.class)) {
            // bindService hands the program's connections the binder of the service built here
            ServiceController<? extends Service> service = Robolectric.buildService(type, new Intent());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), service.get().onBind(new Intent()));
            if (type == CoreService.class) {
                services.add(service.create());
                core = service.get();
            } else if (type == BleCmdService.class) {
                services.add(link = service.create().startCommand(0, 1));
            }
        }
        IBleCmdService binder = IBleCmdService.Stub.asInterface(link.get().onBind(new Intent()));
        pump(() -> binder.getState() == 0x100000 && binder.isConnected());
    }

    /** Runs the main looper, its clock 100 ms on a step, until the condition holds (at most a minute). */
    private static void pump(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }
}
