package com.cyrero.movetime.wifiwatch.fota.model;

/**
 * 下载进度（线程状态）
 */

public enum DownloadState {
    /**
     * Listed in the order a download moves through, from check to verification, with ERROR last.
     */
    IDLE,       // 初始默认状态，未经过检查
    CHECKING,   // 正在检查版本
    CHECKED,    // 已检查版本
    PREPARE,    // 准备开始下载
    DOWNLOADING, //正在下载
    PAUSED,      //下载暂停
    DOWNLOADED,  //下载完成
    VERIFYING,   //正在验证文件完整性
    VERIFIED,    //文件完整性验证完毕
    ERROR        //下载出错
}
