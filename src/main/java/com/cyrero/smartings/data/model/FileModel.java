/*
 * Process-wide singleton that turns a FileM into a FileEntity by copying same-named fields and
 * hands it to the repository's upload or download call. The work runs on the io scheduler, and the
 * results come back on the Android main thread. init must run once before getInstance, which
 * throws otherwise; later init calls keep the first instance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.repository2.FileRepository;
import com.cyrero.smartings.data.proxy.FileRepositoryImpl;
import com.cyrero.smartings.data.uiEntity.FileM;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles file upload and download requests; each call sends one entity built from the given
 * FileM.
 */
public class FileModel extends BaseModel {
    /**
     * Set by the first init and never cleared afterwards.
     */
    private static FileModel instance;
    FileRepository repository;

    public static FileModel getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the AccountModel initialization");
        }
        return instance;
    }

    /**
     * Private, so init is the only way to build the instance. The Context is used only to create
     * the repository.
     */
    private FileModel(Context context) {
        repository = new FileRepositoryImpl(context);
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new FileModel(context);
        }
    }

    /**
     * A null fileM returns at once, and the subscriber receives no event.
     */
    public void uploadFile(FileM fileM, DefaultSubscriber<FileM> subscriber) {
        if (fileM == null) {
            return;
        }
        FileEntity entity = new FileEntity();
        // Only fields whose names exist in both FileM and FileEntity are carried over.
        ApiHelper.copyMatchingFields(fileM, entity);
        // subscribeOn moves the repository work off the caller's thread, and observeOn delivers
        // the subscriber's callbacks on the main thread, so the subscriber may touch views.
        repository.uploadFile(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * A null fileM returns silently here too, without calling the subscriber.
     */
    public void downloadFile(FileM fileM, DefaultSubscriber<FileM> subscriber) {
        if (fileM == null) {
            return;
        }
        FileEntity entity = new FileEntity();
        ApiHelper.copyMatchingFields(fileM, entity);
        // Same threading as uploadFile: io for the request, main thread for the callbacks.
        repository.downloadFile(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


}
