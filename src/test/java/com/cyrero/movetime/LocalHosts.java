package com.cyrero.movetime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;

import java.util.concurrent.ThreadPoolExecutor;

import stubserver.cloud.CloudServer;
import stubserver.fota.FotaServer;
import stubserver.store.StoreServer;

/**
 * The replacement cloud and firmware-update servers and the app-store stand-in on this machine,
 * named in the started app's host settings and applied as AndroidApplication applies them, so that a screen reaches no
 * host the code names whatever it does at start.
 */
public final class LocalHosts implements AutoCloseable {
    public final CloudServer cloud;
    public final StoreServer store;
    public final FotaServer fota;

    private LocalHosts(CloudServer cloud, StoreServer store, FotaServer fota) {
        this.cloud = cloud;
        this.store = store;
        this.fota = fota;
    }

    /** Starts both servers; the store page names {@code storeVersion}. */
    public static LocalHosts start(Context app, String storeVersion) throws Exception {
        CloudServer cloud = CloudServer.start();
        CloudServer.trustOnThisMachine();
        StoreServer store = StoreServer.start(storeVersion);
        System.setProperty("store.server", store.server());
        for (String setting : new String[]{ConstantsCommon.PREFERENCE_CURRENT_DOMAIN, ConstantsCommon.PREFERENCE_DEFAULT_DOMAIN,
                ConstantsCommon.PREFERENCE_TIMEZONE_DOMAIN, ConstantsCommon.PREFERENCE_REGION_DOMAIN, ConstantsCommon.PREFERENCE_LOGIN_DOMAIN,
                CloudRequest.PREFERENCE_CLOUD_HOST}) {
            MultProcessPrefrecenSharedUtil.write(app, setting, cloud.host());
        }
        ApiClient.setDomain(MultProcessPrefrecenSharedUtil.read(app, ConstantsCommon.PREFERENCE_CURRENT_DOMAIN,
                "www.watch-service.example"));
        ApiClient.init(app);
        FotaServer fota = FotaServer.start();
        app.getSharedPreferences("fota_server", Context.MODE_PRIVATE).edit().putString("server_host", fota.host()).commit();
        return new LocalHosts(cloud, store, fota);
    }

    /**
     * First lets the app's running background tasks (AsyncTask's pool) end against these servers,
     * so that none runs on into the next test after this one's application is gone.
     */
    @Override
    public void close() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && (tasks.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.clearProperty("store.server");
        fota.stop();
        store.stop();
        cloud.stop();
    }
}
