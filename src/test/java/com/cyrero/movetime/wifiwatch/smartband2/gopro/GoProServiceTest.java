package com.cyrero.movetime.wifiwatch.smartband2.gopro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubserver.gopro.GoProCamera;

@RunWith(RobolectricTestRunner.class)
public class GoProServiceTest {

    /** A client reads the camera's mode, then starts a recording with the camera's password. */
    @Test
    public void statusThenRecordOnTheCameraFromTheSetting() throws Exception {
        GoProCamera camera = GoProCamera.start(1, 0);
        try {
            MultProcessPrefrecenSharedUtil.write(RuntimeEnvironment.getApplication(),
                    GoProService.PREFERENCE_CAMERA_HOST, camera.host());
            GoProService service = Robolectric.buildService(GoProService.class).create().get();
            Messenger toService = new Messenger(service.onBind(new Intent()));
            List<String> replies = new ArrayList<>();
            Messenger client = new Messenger(new Handler(Looper.getMainLooper(),
                    m -> replies.add(m.what + ":" + m.arg1 + ":" + m.arg2)));
            Message register = Message.obtain(null, 65280);
            register.replyTo = client;
            toService.send(register);
            Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            RuntimeEnvironment.getApplication().sendBroadcast(connected);
            ShadowLooper.idleMainLooper();
            replies.clear();

            toService.send(Message.obtain(null, 65024));
            ShadowLooper.idleMainLooper();
            // Wi-Fi event, mode 1 (state 0 = read), then "not recording" (busy 0)
            assertEquals(List.of("65281:0:0", "65282:0:1", "65285:0:0"), replies);

            toService.send(Message.obtain(null, 513));
            ShadowLooper.idleMainLooper();
            assertEquals(List.of("/bacpac/SH?t=WIFIPASS&p=%01"), camera.commands());
        } finally {
            camera.stop();
        }
    }
}
