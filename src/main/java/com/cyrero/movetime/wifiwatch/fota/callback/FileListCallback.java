/*
 * Callback through which a listener receives the list of update items once that list has been
 * built.
 */
package com.cyrero.movetime.wifiwatch.fota.callback;

import com.cyrero.movetime.wifiwatch.fota.model.UpdateItem;

import java.util.List;

public interface FileListCallback {

    /**
     * 获取到升级文件列表后调用
     *
     * @param fileList 根据升级文件列表构造的待升级项目列表
     */
    void onFileListReady(List<UpdateItem> fileList);
}
