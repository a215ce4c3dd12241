/*
 * Adds upload and download of a FileEntity. Each operation emits the resulting FileM.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.uiEntity.FileM;

public interface FileRepository extends BaseRepository<FileEntity> {
    rx.Observable<FileM> uploadFile(FileEntity entity);
    rx.Observable<FileM> downloadFile(FileEntity entity);
}
