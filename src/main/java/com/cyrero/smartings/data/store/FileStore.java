package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.uiEntity.FileM;

import rx.Observable;

/**
 * FileEntity store that adds separate lookup and upload operations, each returning FileM.
 */
public interface FileStore extends DataStore<FileEntity> {
    Observable<FileM> getFile(FileEntity fileEntity);
    Observable<FileM> uploadFile(FileEntity file);
}
