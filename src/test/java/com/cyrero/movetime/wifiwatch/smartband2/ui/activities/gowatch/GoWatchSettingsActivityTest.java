package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.gowatch;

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
import android.widget.TextView;

import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.DaemonService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.IBleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.watch.StubWatch;
import stubserver.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubserver.watch")
public class GoWatchSettingsActivityTest {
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

    /** The refresh icon of the watch settings finds the city where the phone is through the weather replacement and shows it. */
    @Test
    public void refreshShowsTheCityOfThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        weather = WeatherServer.start();
        System.setProperty("weather.server", weather.server());
        weather.place("623", "Lyon", 45.76, 4.84);
        weather.place("254946", "Oslo", 59.91, 10.75);
        startLinkedApp(app);
        WatchActivity hub = Robolectric.buildActivity(WatchActivity.class).setup().get();
        hub.findViewById(R.id.watch_settings_layout).performClick();
        GoWatchSettingsActivity settings = Robolectric.buildActivity(GoWatchSettingsActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();

        settings.findViewById(R.id.locatin_refresh_icon).performClick();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        here.setTime(System.currentTimeMillis());
        // Robolectric keeps a location service per context: the one of CoreService, whose tasks locate the phone
        LocationManager locations = core.getSystemService(LocationManager.class);
        TextView city = settings.findViewById(R.id.location_city_text);
        pump(() -> {
            shadowOf(locations).simulateLocation(here);
            return city.getText().length() > 0;
        });
        assertEquals("Oslo", city.getText().toString());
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
