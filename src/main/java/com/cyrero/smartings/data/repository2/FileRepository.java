package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.uiEntity.FileM;

/**
 * File repository that adds upload and download, both yielding FileM.
 */
public interface FileRepository extends BaseRepository<FileEntity> {
    rx.a_2<FileM> uploadFile(FileEntity entity);
    rx.a_2<FileM> downloadFile(FileEntity entity);
}
