package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import android.content.Context;
import android.os.Handler;

import com.cyrero.movetime.wifiwatch.files.ImageUtil;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.FileModel;
import com.cyrero.smartings.data.uiEntity.FileM;

import java.io.File;

/**
 * User profile uploader
 *
 */
public class ProfileImageUploader {
    /**
     * Uploads the file with type "image". When error_id is 0, the returned fid becomes the
     * account's profile and message 2 is sent. Failures send 3 (through onError). The handler is used on every path
     * without a null check, so it must be non-null.
     */
    public static void uploadProfileImage(final Context context,
                                          final File file, final Handler handler) {
        FileM fileM = new FileM();
        fileM.setFile(file);
        fileM.setType("image");
        FileModel.getInstance().uploadFile(fileM,
                new DefaultSubscriber<FileM>() {

                    @Override
                    public void onNext(FileM source) {
                        super.onNext(source);
                        if (source.getError_id() == 0) {
                            // upload succeeded: store the new profile id
                            AccountModel.getInstance().getAccount()
                                    .setProfile(source.getFid());
                            handler.sendEmptyMessage(2);
                            // The cache copy runs on its own thread after message 2 has been sent,
                            // so the receiver of 2 cannot assume the cached copy exists yet.
                            new Thread(() -> {
                                ImageUtil.copyToCache(file, context.getApplicationContext(), source.getFid());
                            }).start();
                        } else {
                            onError(new MessageException());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }
                });
    }
}
