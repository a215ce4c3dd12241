package com.cyrero.movetime.wifiwatch.smartband2.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.data.uiEntity.Vcs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The chosen watch's sync against the replacement cloud server, as the app's own classes run it. */
@RunWith(RobolectricTestRunner.class)
public class CurrentDeviceSyncTaskTest {
    private LocalHosts hosts;

    @After
    public void tearDown() {
        hosts.close();
        InlineSchedulers.reset();
    }

    @Test
    public void aWatchMissingFromTheCloudIsRegisteredAndItsSettingsChecked() throws Exception {
        InlineSchedulers.install();
        Context context = RuntimeEnvironment.getApplication();
        hosts = LocalHosts.start(context, "1.0");
        AccountModel.init(context);
        DeviceModel.init(context);
        VcsModel.init(context);
        // sign up and sign in, as the account screens do
        Vcs vcs = new Vcs();
        vcs.setTo("ann@mail.example");
        Vcs sent = one(s -> VcsModel.getInstance().fetchVcs(vcs, s));
        Account account = new Account();
        account.setUsername("ann.walker");
        account.setPassword("Walk1234");
        account.setEmail("ann@mail.example");
        account.setSid(sent.getSid());
        account.setVcode(hosts.cloud.lastCode("ann@mail.example"));
        this.<Account>one(s -> AccountModel.getInstance().uploadAccount(account, s));
        this.<Account>one(s -> AccountModel.getInstance().registerAccount(account, s));
        CloudRequest.loadUserId(context, true);

        Device watch = new Device();
        watch.setDevice_id("watch-1");
        List<Integer> ui = new ArrayList<>();
        Handler uiHandler = new Handler(Looper.getMainLooper(), msg -> ui.add(msg.what));
        new CurrentDeviceSyncTask(context, watch, uiHandler).execute();
        for (int i = 0; i < 100 && (ui.isEmpty() || !SyncPreferences.getInstance(context).getProfileSettingsSynced()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(List.of(50), ui);
        List<Device> devices = one(s -> DeviceModel.getInstance().refreshDeviceList(s));
        assertEquals("watch-1", devices.get(0).getDevice_id());
        assertTrue(SyncPreferences.getInstance(context).getProfileSettingsSynced());
    }

    private <T> T one(java.util.function.Consumer<DefaultSubscriber<T>> request) {
        List<Object> results = new ArrayList<>();
        request.accept(new DefaultSubscriber<T>() {
            @Override
            public void onNext(T value) {
                results.add(value);
            }

            @Override
            public void onError(Throwable e) {
                results.add(new AssertionError(e));
            }
        });
        if (results.get(0) instanceof AssertionError) throw (AssertionError) results.get(0);
        @SuppressWarnings("unchecked") T result = (T) results.get(0);
        return result;
    }
}
