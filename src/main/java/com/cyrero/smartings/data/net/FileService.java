/*
 * Extends the generic FileEntity network API with upload and download calls, each emitting a FileM
 * result through an Observable.
 */
package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.uiEntity.FileM;

import rx.Observable;

public interface FileService extends BaseEntityNetApi<FileEntity> {

    Observable<FileM> uploadFile(FileEntity fileEntity);

    Observable<FileM> downloadFile(FileEntity fileEntity);
}
