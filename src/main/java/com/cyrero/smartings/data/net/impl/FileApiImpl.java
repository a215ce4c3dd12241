/*
 * Moves files to and from the fs endpoint and reports each result as a FileM UI object through
 * RxJava Observables that act on subscription. Upload and delete parse a JSON reply and write its
 * matching fields back into the caller's FileEntity, then copy that entity into FileM. Download
 * instead takes the raw OkHttp Response and streams its body to the File already set on the
 * entity, via saveFile. The three Observable calls check connectivity first, turn a blank or null
 * reply into ErrorCodeException and wrap any thrown exception as WrappedException.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;
import android.util.Log;

import okhttp3.Response;

import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.net.FileService;
import com.cyrero.smartings.data.uiEntity.FileM;
import com.cyrero.smartings.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

public class FileApiImpl extends RestApiImpl<FileEntity> implements FileService {


    private static final String TAG = "FileApiImpl";


    public FileApiImpl(Context context, EntityJsonMapper<FileEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }


    public Observable<FileM> getFileById(String uid) {
        return null;
    }


    /**
     * Sends a DELETE with no body to fs/{fid}. The reply is merged into fileEntity, so the argument
     * is modified.
     */
    public Observable<FileM> deleteFile(FileEntity fileEntity) {
        return Observable.create(new Observable.OnSubscribe<FileM>() {
            @Override
            public void call(Subscriber<? super FileM> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        final String apiUrl = ApiHelper.formatUrl("fs/{$1}", fileEntity.getFid());
                        Log.d(TAG, "account  url: " + apiUrl);
                        final ApiClient restClient = ApiClient.getInstance(apiUrl);
                        final String responseDeleteFile = restClient.delete();

                        if (!TextUtil.isBlank(responseDeleteFile)) {
                            final FileEntity serializedEntity = entityJsonMapper.transformEntity(responseDeleteFile, FileEntity.class);
                            ApiHelper.copyMatchingFields(serializedEntity, fileEntity);
                            final FileM fileM = new FileM();
                            ApiHelper.copyMatchingFields(fileEntity, fileM);
                            subscriber.onNext(fileM);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("deleteFile: Response is empty!"));
                        }
                    } catch (Exception e) {
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });

    }

    @Override
    public Observable<FileM> uploadFile(FileEntity fileEntity) {
        return Observable.create(new Observable.OnSubscribe<FileM>() {
            @Override
            public void call(Subscriber<? super FileM> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        final ApiClient restClient = ApiClient.getInstance(getUploadApi(fileEntity));
                        final String responseUploadFile = restClient.uploadFile(fileEntity);

                        if (!TextUtil.isBlank(responseUploadFile)) {
                            final FileEntity serializedEntityFile = entityJsonMapper.transformEntity(responseUploadFile, FileEntity.class);
                            ApiHelper.copyMatchingFields(serializedEntityFile, fileEntity);
                            final FileM fileM = new FileM();
                            ApiHelper.copyMatchingFields(fileEntity, fileM);
                            subscriber.onNext(fileM);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("uploadFile: Response is empty!"));
                        }
                    } catch (Exception e) {
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    @Override
    public Observable<FileM> downloadFile(FileEntity fileEntity) {
        return Observable.create(new Observable.OnSubscribe<FileM>() {
            @Override
            public void call(Subscriber<? super FileM> subscriber) {
                if (isThereInternetConnection()) {
                    try {
                        final String apiUrl = ApiHelper.formatUrl("fs/{$1}", fileEntity.getFid());
                        final ApiClient restClient = ApiClient.getInstance(apiUrl);
                        // execute hands back the Response itself rather than text, so the body can
                        // be streamed to disk instead of read into memory.
                        final Response response = restClient.execute();

                        if (response != null) {
                            FileEntity savedEntity = saveFile(response, fileEntity);
                            final FileM fileM = new FileM();
                            ApiHelper.copyMatchingFields(savedEntity, fileM);
                            subscriber.onNext(fileM);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new ErrorCodeException("downloadFile: Response is empty!"));
                        }
                    } catch (Exception e) {
                        subscriber.onError(new WrappedException(e));
                    }
                } else {
                    subscriber.onError(new MessageException());
                }
            }
        });
    }

    /**
     * The inner call fills fs/{$1} with an empty string. The query is then formatted in a second
     * pass, reusing {$1} for type and {$2} for duration. For example, type voice and duration 15
     * give fs/?type=voice&duration=15.
     */
    private String getUploadApi(FileEntity fileEntity) throws MalformedURLException {
        final String apiUrl = ApiHelper.formatUrl(ApiHelper.formatUrl("fs/{$1}", "") + "?type={$1}&duration={$2}", fileEntity.getType(), fileEntity.getDuration() + "");
        Log.d(TAG, "account  url: " + apiUrl);
        return apiUrl;
    }

    /**
     * Copies the response body in 2048-byte chunks to the file at fileEntity's current path,
     * overwriting any content there, and returns the same entity. fileEntity must already carry a
     * File, since its path is the target. Read or write errors propagate as IOException once both
     * streams are closed; errors while closing are ignored.
     */
    public FileEntity saveFile(Response response, FileEntity fileEntity) throws IOException {

        // A missing Content-Type header is logged as an empty string rather than null.
        Log.i("TAG", "Content-Type--" + response.header("Content-Type", ""));

        int count;
        byte data[] = new byte[2048];

        InputStream input = null;
        OutputStream output = null;
        File file = null;
        try {

            input = response.body().byteStream();
            // OkHttp reports -1 here when the length is unknown, so this log may show no real
            // size.
            Log.i("TAG", "total--" + response.body().contentLength());
            file = new File(fileEntity.getFile().getAbsolutePath());
            output = new FileOutputStream(file);

            // read returns -1 only at end of stream. Each chunk may be shorter than the buffer, so
            // only count bytes are written.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }


            output.flush();
            // The entity gets a File for the same absolute path, so callers see where the bytes
            // landed.
            fileEntity.setFile(file);
            return fileEntity;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioe) {
                }
            }
        }
    }


}
