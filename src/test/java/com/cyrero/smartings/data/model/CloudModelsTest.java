/*
 * Drives the cloud jobs through the model singletons against a local cloud that LocalHosts starts
 * for each test and tearDown closes. The jobs are registration and login, token refresh, logout,
 * profile sync, device settings, the kid-watch device list, windowed upload and query of activity,
 * timeline, heart rate, heart-rate summaries and workouts, and file upload and download. The call
 * helper turns each model answer into a plain return value or a thrown AssertionError, and it
 * needs the answer to arrive before the request returns. Every test first signs in a test user,
 * and the device-bound tests also select watch-1.
 */
package com.cyrero.smartings.data.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.movetime.LocalHosts;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.ActEntity;
import com.cyrero.smartings.data.entity.tmp.DeviceType;
import com.cyrero.smartings.data.entity.tmp.ErrorCode;
import com.cyrero.smartings.data.entity.tmp.HealthSummaryEntity;
import com.cyrero.smartings.data.entity.tmp.HeartMEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.entity.tmp.PeriodsTimeEntity;
import com.cyrero.smartings.data.entity.tmp.TimeLineInfoEntity;
import com.cyrero.smartings.data.entity.tmp.WorkoutInfoEnity;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.ActInfo;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.DeviceSettings;
import com.cyrero.smartings.data.uiEntity.FileM;
import com.cyrero.smartings.data.uiEntity.HealthInfo;
import com.cyrero.smartings.data.uiEntity.HealthSummaryInfo;
import com.cyrero.smartings.data.uiEntity.TimeLine;
import com.cyrero.smartings.data.uiEntity.Vcs;
import com.cyrero.smartings.data.uiEntity.WorkoutInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The cloud jobs through the models, as the app calls them, against the replacement cloud server
 * started in this process; the app finds it through its own host settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudModelsTest {
    /**
     * DAY is one day in milliseconds. The data tests build their record times and query windows as
     * T0 plus multiples or fractions of DAY.
     */
    private static final long DAY = 86400000L, T0 = 1700000000000L;
    private Context context;
    /**
     * The local cloud for the current test; register also reads mailed codes from it.
     */
    private LocalHosts hosts;

    @Before
    public void setUp() throws Exception {
        InlineSchedulers.install();
        context = RuntimeEnvironment.getApplication();
        // AndroidApplication's start-up order: the host settings and ApiClient, then the models.
        hosts = LocalHosts.start(context, "1.0");
        CloudUser.initModels(context, AccountModel.class, CurrentUidModel.class, DeviceModel.class, DeviceSettingsModel.class,
                VcsModel.class, FileModel.class, ActInfoModel.class, HealthInfoModel.class, TimeLineModel.class,
                HealthSummaryInfoModel.class, WorkoutModel.class, ContactModel.class, AgendaModel.class, FencesModel.class, LbsModel.class);
    }

    @After
    public void tearDown() {
        // Hosts close before the schedulers are reset, the reverse of setUp's order.
        hosts.close();
        InlineSchedulers.reset();
    }

    /** The one result a model call delivers; an error fails the test. */
    private static <T> T call(Consumer<DefaultSubscriber<T>> request) {
        // Keeps every onNext value and every wrapped error, so a second delivery, or a value plus
        // an error, fails the size check instead of being lost.
        List<Object> results = new ArrayList<>();
        request.accept(new DefaultSubscriber<T>() {
            @Override
            public void onNext(T value) {
                results.add(value);
            }

            @Override
            public void onError(Throwable e) {
                // Wrapping lets the error share the list with values and keeps the model's failure
                // as the cause when it is rethrown below.
                results.add(new AssertionError(e));
            }
        });
        // The list is checked as soon as accept returns. A model that answers later leaves it
        // empty, and the assert fails with [] as its message.
        assertEquals(results.toString(), 1, results.size());
        // An error is rethrown instead of being returned, so the test stops with the model's
        // failure.
        if (results.get(0) instanceof AssertionError) throw (AssertionError) results.get(0);
        @SuppressWarnings("unchecked") T result = (T) results.get(0);
        return result;
    }

    /** Registration as the validate screen does it: a code to the e-mail, then register with it. */
    private Account register(String name, String email, String password) {
        // Follows the order the cloud needs: sendVcode gives the sid, then register is sent with
        // that sid and the code the local cloud issued.
        Vcs vcs = new Vcs();
        vcs.setTo(email);
        vcs.setLanguage("en");
        Vcs sent = call(s -> VcsModel.getInstance().sendVcode(vcs, s));
        Account account = new Account();
        account.setUsername(name);
        account.setPassword(password);
        account.setEmail(email);
        account.setSid(sent.getSid());
        // lastCode reads the latest code the local cloud issued for this address, so it has to
        // come after sendVcode.
        account.setVcode(hosts.cloud.lastCode(email));
        account.setLanguage("en");
        return call(s -> AccountModel.getInstance().register(account, s));
    }

    /** The login screen's call. */
    private Account login(String name, String password) {
        Account account = new Account();
        account.setUsername(name);
        account.setPassword(password);
        return call(s -> AccountModel.getInstance().login(account, s));
    }

    /**
     * Returns the login answer, whose uid and access token later calls are compared against.
     */
    private Account signedIn() {
        register("ann.walker", "ann@mail.example", "Walk1234");
        return login("ann.walker", "Walk1234");
    }

    /**
     * Fetches by uid alone. Tests read its error_id to see whether the current session is
     * accepted.
     */
    private Account fetchAccount(String uid) {
        return call(s -> AccountModel.getInstance().fetchAccountDetails(new Account(uid), s));
    }

    /**
     * Sets a new Device with id watch-1 as the selected device of the account AccountModel holds.
     * The kid-watch and health-data tests call this before they upload.
     */
    private void selectWatch() {
        signedIn();
        Device watch = new Device();
        watch.setDevice_id("watch-1");
        AccountModel.getInstance().getAccount().setSelectDevice(watch);
    }

    @Test
    public void refreshTokenGivesANewTokenThatIsAccepted() {
        Account account = signedIn();
        Account refreshed = call(s -> AccountModel.getInstance().refreshAccessToken(s));
        assertEquals(0, refreshed.getError_id());
        // The token must change on refresh. The fetch that follows must then succeed, so the
        // refreshed session is accepted.
        assertNotEquals(account.getAccess_token(), refreshed.getAccess_token());
        Account fetched = fetchAccount(account.getUid());
        assertEquals(0, fetched.getError_id());
        assertEquals("ann@mail.example", fetched.getEmail());
    }

    @Test
    public void logoutEndsTheSession() {
        Account account = signedIn();
        // Logs out with the model's own account. The same uid fetch afterwards is expected to be
        // refused with UNAUTHORIZED.
        NetStatus status = call(s -> AccountModel.getInstance().logout(AccountModel.getInstance().getAccount(), s));
        assertEquals(0, status.getError_id());
        assertEquals(ErrorCode.UNAUTHORIZED.getValue(), fetchAccount(account.getUid()).getError_id());
    }

    @Test
    public void profileChangeIsReadBack() {
        signedIn();
        // Edits the model's own account object, so syncAccount sends its current fields with the
        // nickname and height changed.
        Account account = AccountModel.getInstance().getAccount();
        account.setNickname("Annie");
        account.setHeight(168);
        NetStatus status = call(s -> AccountModel.getInstance().syncAccount(account, s));
        assertEquals(0, status.getError_id());
        Account fetched = fetchAccount(account.getUid());
        assertEquals("Annie", fetched.getNickname());
        assertEquals(168, fetched.getHeight());
    }

    @Test
    public void deviceSettingsAreSavedAndLoaded() {
        signedIn();
        DeviceSettings settings = new DeviceSettings();
        settings.setDevice_id("watch-1");
        settings.setAlarm(true);
        settings.setAnti_loss_length(5);
        settings.setMusicControl(true);
        settings.setVideoControl(true);
        PeriodsTimeEntity quiet = new PeriodsTimeEntity();
        quiet.setStart("22:00");
        quiet.setEnd("07:00");
        settings.setNot_disturb_time(new PeriodsTimeEntity[]{quiet});
        // The lambda's parameter type is written out so that T is NetStatus. Without it, T would
        // be inferred as Object, since the result has no target type, and getError_id would not
        // compile. The same holds for each upload call below.
        assertEquals(0, call((DefaultSubscriber<NetStatus> s) -> DeviceSettingsModel.getInstance().saveDeviceSettings(settings, s)).getError_id());

        DeviceSettings loaded = call(s -> DeviceSettingsModel.getInstance().loadDeviceSettings("watch-1", s));
        assertEquals(0, loaded.getError_id());
        assertTrue(loaded.isAlarm());
        assertEquals(5, loaded.getAnti_loss_length());
        assertEquals("07:00", loaded.getNot_disturb_time()[0].getEnd());
        assertTrue(loaded.isMusicControl());
        // Camera control was never set, so it is expected to come back false.
        assertFalse(loaded.isCameraControl());
        assertTrue(loaded.isVideoControl());
    }

    @Test
    public void kidWatchDeviceListIsLoaded() {
        selectWatch();
        // Marks the model's device type as KID_WATCH before the push and the list request.
        AccountModel.getInstance().setDeviceType(DeviceType.KID_WATCH);
        Device watch = new Device();
        watch.setDevice_id("watch-1");
        assertEquals(0, call((DefaultSubscriber<NetStatus> s) -> DeviceModel.getInstance().pushDevice(watch, s)).getError_id());

        // Each listed kid watch is refreshed with its details as the list arrives.
        List<Device> devices = call(s -> DeviceModel.getInstance().loadDeviceList(s));
        // Only the one pushed watch is expected in the list.
        assertEquals(1, devices.size());
        assertEquals("watch-1", devices.get(0).getDevice_id());
    }

    @Test
    public void activityIsUploadedThenFetchedByTimeWindow() {
        selectWatch();
        List<ActEntity> records = new ArrayList<>();
        for (long start : new long[]{T0, T0 + DAY}) {
            ActEntity record = new ActEntity();
            record.setStart_time(start);
            record.setEnd_time(start + 3600000L);
            // Gives each record a distinct step count: T0 / DAY is 19675, so the two records get
            // 675 and 676, and the assert can tell which one came back.
            record.setTotal_steps((int) (start / DAY % 1000));
            records.add(record);
        }
        ActInfo upload = new ActInfo();
        upload.setActivity(records);
        assertEquals(0, call((DefaultSubscriber<NetStatus> s) -> ActInfoModel.getInstance().uploadActInfo(upload, s)).getError_id());

        ActInfo query = new ActInfo();
        // The window starts half a day after T0. The record starting at T0 falls outside it, and
        // the one at T0 + DAY falls inside.
        query.setStart_time(T0 + DAY / 2);
        query.setEnd_time(T0 + 2 * DAY);
        query.setPage_size(100);
        ActInfo page = call(s -> ActInfoModel.getInstance().queryActInfo(query, s));
        assertEquals(1, page.getTotal());
        assertEquals(records.get(1).getTotal_steps(), page.getActivity().get(0).getTotal_steps());
    }

    @Test
    public void timelineIsUploadedThenFetchedByTimeWindow() {
        selectWatch();
        TimeLineInfoEntity walk = new TimeLineInfoEntity(), sleep = new TimeLineInfoEntity();
        walk.setAction_type("WALK");
        walk.setStart_time(T0);
        sleep.setAction_type("SLEEP");
        sleep.setStart_time(T0 + DAY);
        TimeLine upload = new TimeLine();
        upload.setTimeline(Arrays.asList(walk, sleep));
        assertEquals(0, call((DefaultSubscriber<NetStatus> s) -> TimeLineModel.getInstance().uploadTimeLine(upload, s)).getError_id());

        TimeLine query = new TimeLine();
        query.setStart_time(T0);
        // T0 to T0 + DAY / 2 must take the walk that starts exactly at T0, so the start bound has
        // to be inclusive. The sleep at T0 + DAY is left out.
        query.setEnd_time(T0 + DAY / 2);
        query.setPage_size(100);
        TimeLine page = call(s -> TimeLineModel.getInstance().queryTimeLine(query, s));
        assertEquals(1, page.getTimeline().size());
        assertEquals("WALK", page.getTimeline().get(0).getAction_type());
    }

    @Test
    public void heartRateIsUploadedThenFetchedPageByPage() {
        selectWatch();
        List<HeartMEntity> beats = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            HeartMEntity beat = new HeartMEntity();
            // Four readings one minute apart, with values 60, 61, 62 and 63.
            beat.setCheck_time(T0 + i * 60000L);
            beat.setValue(60 + i);
            beats.add(beat);
        }
        HealthInfo upload = new HealthInfo();
        upload.setHeartInfos(beats);
        assertEquals(0, call((DefaultSubscriber<NetStatus> s) -> HealthInfoModel.getInstance().uploadHealthInfo(upload, s)).getError_id());

        HealthInfo query = new HealthInfo();
        // Starting at T0 + 60000 leaves out the 60 reading. That leaves 61, 62 and 63, which a
        // page size of 2 splits over two pages.
        query.setStart_time(T0 + 60000L);
        query.setEnd_time(T0 + DAY);
        query.setPage_size(2);
        HealthInfo first = call(s -> HealthInfoModel.getInstance().queryHealthInfo(query, s));
        // The first answer is expected to report 3 and to start at 61.
        assertEquals(3, first.getTotal());
        assertEquals(61, first.getHeartInfos().get(0).getValue());
        // Sending back the returned page token asks for the next page, which is expected to report
        // 1 and to hold 63.
        query.setPage_token(first.getNew_page_token());
        HealthInfo second = call(s -> HealthInfoModel.getInstance().queryHealthInfo(query, s));
        assertEquals(1, second.getTotal());
        assertEquals(63, second.getHeartInfos().get(0).getValue());
    }

    @Test
    public void heartRateSummaryIsUploadedThenFetchedByTimeWindow() {
        selectWatch();
        HealthSummaryEntity day = new HealthSummaryEntity();
        day.setCheck_time(T0);
        day.setEnd_time(T0 + DAY);
        day.setMaxvalue(150);
        HealthSummaryInfo upload = new HealthSummaryInfo();
        upload.setHealthsummary(Arrays.asList(day));
        assertEquals(0, call((DefaultSubscriber<NetStatus> s) -> HealthSummaryInfoModel.getInstance().uploadHealthSummary(upload, s)).getError_id());

        HealthSummaryInfo query = new HealthSummaryInfo();
        // The window from a day before T0 to a day after it covers the summary checked at T0.
        query.setStart_time(T0 - DAY);
        query.setEnd_time(T0 + DAY);
        query.setPage_size(100);
        HealthSummaryInfo page = call(s -> HealthSummaryInfoModel.getInstance().queryHealthSummary(query, s));
        assertEquals(1, page.getTotal());
        assertEquals(150, page.getHealthsummary().get(0).getMaxvalue());
    }

    @Test
    public void workoutIsUploadedThenFetchedByTimeWindow() {
        selectWatch();
        WorkoutInfoEnity lap = new WorkoutInfoEnity();
        lap.setSaveTime(T0);
        lap.setLapNum(1);
        lap.setHeartRate(120);
        WorkoutInfo upload = new WorkoutInfo();
        upload.setWorkout(Arrays.asList(lap));
        assertEquals(0, call((DefaultSubscriber<NetStatus> s) -> WorkoutModel.getInstance().uploadWorkoutInfo(upload, s)).getError_id());

        WorkoutInfo query = new WorkoutInfo();
        query.setStart_time(T0);
        query.setEnd_time(T0 + DAY);
        query.setPage_size(100);
        WorkoutInfo page = call(s -> WorkoutModel.getInstance().queryWorkoutInfo(query, s));
        assertEquals(1, page.getTotal());
        assertEquals(120, page.getWorkout().get(0).getHeartRate());
    }

    @Test
    public void avatarIsUploadedThenDownloaded() throws Exception {
        signedIn();
        File avatar = new File(context.getCacheDir(), "avatar.png");
        // The round trip compares bytes exactly, so a short array is enough; the content is never
        // read as an image.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(avatar.toPath(), bytes);
        FileM upload = new FileM();
        upload.setFile(avatar);
        upload.setType("image");
        FileM uploaded = call(s -> FileModel.getInstance().uploadFile(upload, s));
        assertEquals(0, uploaded.getError_id());

        FileM download = new FileM();
        download.setFid(uploaded.getFid());
        // The download goes to a different file than the upload. Matching bytes therefore came
        // back through the local cloud.
        download.setFile(new File(context.getCacheDir(), "downloaded.png"));
        FileM downloaded = call(s -> FileModel.getInstance().downloadFile(download, s));
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.getFile().toPath()));
    }
}
