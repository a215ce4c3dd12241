package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.uiEntity.FileM;

import rx.Observable;

/**
 * FileEntity store that adds separate upload and download operations, each returning FileM.
 */
public interface FileStore extends DataStore<FileEntity> {
    Observable<FileM> uploadFile(FileEntity fileEntity);
    Observable<FileM> downloadFile(FileEntity file);
}
