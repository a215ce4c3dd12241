/*
 * Moves files through FileService. uploadFile and downloadFile each hand the FileEntity conditions
 * to the service method of the same name and return the FileM observable it produces, with no
 * cache step. The other operations are inherited from EntityRepository.
 */
package com.cyrero.smartings.data.repository.impl;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.net.FileService;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.store.FileStore;
import com.cyrero.smartings.data.uiEntity.FileM;

/**
 * {@link FileStore} implementation.
 */
public class FileRepository extends EntityRepository<FileEntity>
    implements FileStore {

  private FileService api;

  public FileRepository(FileService api, DataSource<FileEntity> cache) {

    super(api, cache);
    this.api = api;
  }

  @Override
  public rx.Observable<FileM> uploadFile(FileEntity conditions) {
    return api.uploadFile(conditions);
  }

  @Override
  public rx.Observable<FileM> downloadFile(FileEntity conditions) {
    return api.downloadFile(conditions);
  }
}
