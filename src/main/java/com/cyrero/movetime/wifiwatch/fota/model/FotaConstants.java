/*
 * Holds the relative directory path where downloaded firmware is stored, built with the platform
 * separator.
 */
package com.cyrero.movetime.wifiwatch.fota.model;

import java.io.File;

public class FotaConstants {
    public final static String OTA_DIR = ".watchfotadownload" + File.separator + "ota";// 升级固件存放目录
}
