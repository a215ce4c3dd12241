/*
 * Signs up a cloud user, uploads a small image as a multipart form, and sets the account's profile
 * to the returned fid. It then logs in again, as on a new phone, and waits until the cached avatar
 * file reaches the full length before it compares the bytes.
 */
package com.cyrero.movetime.wifiwatch.smartband2;

import static org.junit.Assert.assertArrayEquals;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.wifiwatch.files.ImageUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** The login-success event: the receiver's account sync (AccountSyncTask) after a login. */
@RunWith(RobolectricTestRunner.class)
public class BleSyncCloudReceiverTest {

    @Test
    public void afterLoginOnANewPhoneTheAvatarIsDownloaded() throws Exception {
        try (CloudUser ann = CloudUser.signUp("ann.walker", "ann@mail.example", "Walk1234")) {
            // It is seven bytes: the PNG signature's first four, then three arbitrary ones.
            byte[] avatar = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
            String fid = new JSONObject(ann.send("POST", "fs?type=image", new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "ann.png", RequestBody.create(MediaType.parse("image/png"), avatar)).build())).getString("fid");
            // The profile now points at the uploaded file, which the login sync is expected to
            // fetch.
            ann.send("PUT", "account/" + ann.uid, "{\"profile\":\"" + fid + "\"}");

            CloudUser.logIn("ann.walker", "Walk1234");

            File cached = ImageUtil.getCacheFile(fid);
            // the download writes the file after creating it
            CloudUser.pump(() -> cached.length() == avatar.length);
            // Once the length matches, the content must match byte for byte.
            assertArrayEquals(avatar, Files.readAllBytes(cached.toPath()));
        }
    }
}
