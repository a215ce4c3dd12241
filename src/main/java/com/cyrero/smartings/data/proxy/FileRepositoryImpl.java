/*
 * Uploads and downloads both go through the factory's default store for the given entity and emit
 * a FileM. Neither adds a scheduler, so the caller chooses the thread the transfer runs on.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.repository2.FileRepository;
import com.cyrero.smartings.data.store.FileStore;
import com.cyrero.smartings.data.uiEntity.FileM;

public class FileRepositoryImpl extends BaseRepositoryImpl<FileEntity> implements FileRepository {

    public FileRepositoryImpl(Context context) {
        super(context);
    }

    @Override
    public rx.Observable<FileM> uploadFile(FileEntity entity) {
        FileStore fileStore = (FileStore) dataStoreFactory.createDataStore(entity);
        return fileStore.uploadFile(entity);
    }

    @Override
    public rx.Observable<FileM> downloadFile(FileEntity entity) {
        FileStore fileStore = (FileStore) dataStoreFactory.createDataStore(entity);
        return fileStore.downloadFile(entity);
    }
}
