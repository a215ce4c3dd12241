package com.cyrero.movetime.wifiwatch.smartband2;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.wifiwatch.files.ImageUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** The login-success event: the receiver's account sync (AccountSyncTask) after a login. */
@RunWith(RobolectricTestRunner.class)
public class BleSyncCloudReceiverTest {
    private LocalHosts hosts;

    @After
    public void tearDown() {
        hosts.close();
        InlineSchedulers.reset();
    }

    @Test
    public void afterLoginOnANewPhoneTheAvatarIsDownloaded() throws Exception {
        InlineSchedulers.install();
        Context context = RuntimeEnvironment.getApplication();
        hosts = LocalHosts.start(context, "1.0");
        CloudUser ann = CloudUser.signUp(hosts, "ann.walker", "ann@mail.example", "Walk1234");
        byte[] avatar = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String fid = new JSONObject(ann.send("POST", "fs?type=image", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "ann.png", RequestBody.create(MediaType.parse("image/png"), avatar)).build())).getString("fid");
        ann.send("PUT", "account/" + ann.uid, "{\"profile\":\"" + fid + "\"}");

        CloudUser.logIn("ann.walker", "Walk1234");

        File cached = ImageUtil.getCacheFile(fid);
        CloudUser.pump(cached::isFile);
        assertArrayEquals(avatar, Files.readAllBytes(cached.toPath()));
    }
}
