package com.cyrero.movetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.WearableProvider;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import stubserver.watch.StubWatch;
import stubserver.weather.WeatherServer;

/**
 * The app as a phone runs it, with the stand-in watch in reach: AndroidApplication has started
 * (WifiWatchApp.init has asked for CoreService and CloudService), the replacement servers answer on
 * this machine (LocalHosts), and this plays the part of Android's service manager, which
 * Robolectric leaves out: a service the app starts is created once and given each start, a service
 * that stops itself is destroyed, and a bind to a service of the manifest is handed that service's
 * own binder, the service created first if it is not running (BIND_AUTO_CREATE). {@link #pump}
 * runs the main looper and the services started meanwhile.
 */
public final class LinkedApp implements AutoCloseable {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "MOVETIME WIFI WATCH";

    public final Application app;
    public final LocalHosts hosts;
    public final StubWatch watch;
    /** The uid of the user signed in on {@link #signedIn()}. */
    public String user;
    private final Map<String, Service> running = new LinkedHashMap<>();
    private int startId;
    private WeatherServer weather;

    private LinkedApp(Application app, LocalHosts hosts) throws Exception {
        this.app = app;
        this.hosts = hosts;
        watch = new StubWatch(ADDRESS, NAME, new byte[]{2, 0, 0, 0});
        // The user granted what the app asked for at its first start.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            ComponentName name = new ComponentName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                    new ServiceBinder(info.name));
        }
    }

    /**
     * The app after a run in which a user signed in (see {@link #signedIn()}) and bound the watch
     * (stored as BleCmdService stores a bind, the watch bound to that user).
     */
    public static LinkedApp withBoundWatch() throws Exception {
        LinkedApp linked = signedIn();
        return linked.withWatchBoundTo(linked.user);
    }

    /**
     * The watch stored as BleCmdService stores a bind, and bound to {@code user}: the one signed in,
     * or "" on {@link #signedOut()}, since the app logs in to the watch with the visitor's "".
     */
    public LinkedApp withWatchBoundTo(String user) {
        watch.boundTo(user);
        Tracker.saveTracker(app, NAME, ADDRESS, 2);
        Tracker.setBindAddress(ADDRESS, app);
        Tracker.setStringPref(app, NAME, ADDRESS);
        Tracker.setBindUserId(user, app);
        return this;
    }

    /**
     * The app after a run in which a user who signed up on her other phone signed in on this
     * phone's login screen, the sign-in completed; no watch stored, and the watch bound to no one.
     * The services the app started meanwhile run at the next {@link #pump}, so that they find what
     * that run stored.
     */
    public static LinkedApp signedIn() throws Exception {
        LinkedApp linked = signedOut();
        linked.user = linked.signUp().get("uid").getAsString();
        Intent[] mainScreen = {null};
        CloudUser.logIn("ann.walker", "Walk1234");
        CloudUser.pump(() -> CloudUser.signInCompleted(mainScreen));
        return linked;
    }

    /**
     * Signs ann.walker up as her other phone does, with the code the server mails her: the server's
     * answer (her uid, and the access token of that phone).
     */
    public JsonObject signUp() throws Exception {
        String sid = cloud("POST", "vcs", null, "{\"to\":\"ann@mail.example\"}").get("sid").getAsString();
        return cloud("POST", "account/register", null, "{\"username\":\"ann.walker\",\"password\":\"Walk1234\","
                + "\"email\":\"ann@mail.example\",\"sid\":\"" + sid + "\",\"vcode\":\""
                + hosts.cloud.lastCode("ann@mail.example") + "\"}");
    }

    /** A call to the cloud server as another phone of the user would make it. */
    public JsonObject cloud(String method, String path, String token, String body) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL("https://" + hosts.cloud.host() + "/v1.0/" + path).openConnection();
        call.setRequestMethod(method);
        if (token != null) {
            call.setRequestProperty("Authorization", "token=" + token);
        }
        if (body != null) {
            call.setDoOutput(true);
            call.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = call.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = call.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(reply.toString(), 0, reply.get("error_id").getAsInt());
            return reply;
        }
    }
    /** The app on a phone where nobody has signed in yet. */
    public static LinkedApp signedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new LinkedApp(app, LocalHosts.start(app, "1.0"));
    }

    /** The phone's clock shows the afternoon, so that the records of the last hours fall on today. */
    public static void afternoon() {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - hour + 36) % 24 - 12)));
    }

    /**
     * Runs the main looper, 100 ms of its clock and 20 ms of real time a step, and the services the
     * app has started, until the condition holds (at most 3 minutes of the clock; the app's own
     * threads wait in real time, the weather task up to 25 s while it locates the phone).
     */
    public void pump(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1800 && !done.call(); i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The user opens the app: its launcher screen. */
    public Activity openApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(activityClass(launch), launch).setup().get();
    }

    /** Pumps until {@code host} asks for that screen, then starts it as the system starts it. */
    public <T extends Activity> T next(Activity host, Class<T> screen) throws Exception {
        Intent[] asked = {null};
        pump(() -> {
            for (Intent intent; asked[0] == null && (intent = shadowOf(host).getNextStartedActivity()) != null; ) {
                ComponentName target = intent.resolveActivity(app.getPackageManager());
                if (target != null && target.getClassName().equals(screen.getName())) {
                    asked[0] = intent;
                }
            }
            return asked[0] != null;
        });
        return Robolectric.buildActivity(screen, asked[0]).setup().get();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first row's value of {@code column} in a table of the app's provider (-1 with no row). */
    public long query(String table, String column, String where) {
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + WearableProvider.AUTHORITY + "/" + table),
                new String[]{column}, where, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    /**
     * The weather and pressure replacement, started on this machine at the first call and named in
     * the app's "weather.server" setting; it stops with the app.
     */
    public WeatherServer weather() throws IOException {
        if (weather == null) {
            weather = WeatherServer.start();
            System.setProperty("weather.server", weather.server());
        }
        return weather;
    }

    /** What the watch got in the frames of that model and event, oldest first. */
    public List<StubWatch.Frame> received(int model, int event) {
        List<StubWatch.Frame> frames = new ArrayList<>();
        for (StubWatch.Frame frame : watch.received()) {
            if (frame.model == model && frame.event == event) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** The broadcasts the app sent so far: a copy, since the app's threads broadcast meanwhile (no entry missing its item). */
    public List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        sent.removeIf(Objects::isNull);
        return sent;
    }

    /** The running service of this type, or null. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type.getName()));
    }

    private void runStartedServices() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            service(start.getComponent().getClassName()).onStartCommand(start, 0, ++startId);
        }
        for (Map.Entry<String, Service> entry : new ArrayList<>(running.entrySet())) {
            if (shadowOf(entry.getValue()).isStoppedBySelf()) {
                running.remove(entry.getKey());
                entry.getValue().onDestroy();
            }
        }
    }

    /** The running service of that class, created if it is not running. */
    private Service service(String className) {
        Service service = running.get(className);
        if (service == null) {
            ServiceController<? extends Service> created;
            try {
                created = Robolectric.buildService(Class.forName(className).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Known before onCreate, which may bind to itself.
            service = created.get();
            running.put(className, service);
            created.create();
        }
        return service;
    }

    /** What a bind to a service of the manifest is handed: that service's own binder. */
    private final class ServiceBinder extends Binder {
        private final String className;

        ServiceBinder(String className) {
            this.className = className;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            IBinder own = service(className).onBind(new Intent().setClassName(app, className));
            return own == null ? null : own.queryLocalInterface(descriptor);
        }
    }

    @Override
    public void close() {
        watch.stop();
        // the app's pending work ends while its services still run
        hosts.close();
        List<Service> services = new ArrayList<>(running.values());
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).onDestroy();
        }
        if (weather != null) {
            weather.stop();
            System.clearProperty("weather.server");
        }
    }
}
