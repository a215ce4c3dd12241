package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.uiEntity.FileM;

import rx.a_2;

/**
 * Adds upload and download, both typed to FileEntity and returning FileM.
 */
public interface FileService extends BaseEntityNetApi<FileEntity> {

    a_2<FileM> uploadFile(FileEntity fileApi);

    a_2<FileM> downloadFile(FileEntity fileApi);
}
