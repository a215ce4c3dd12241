/*
 * Writes a file or a whole directory tree into a zip archive at a given path. Entry names are
 * relative to the source. Nested directories get their own entry ending in "/", but the root does
 * not. For a directory holding a.txt and sub/b.txt, the entries are "a.txt", "sub/" and
 * "sub/b.txt".
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip 工具类
 *
 */
public class ZipUtil {

    /**
     *
     * @param srcFile
     *            原文件或目录
     * @param destZipPath
     *            目标文件
     * @throws Exception
     */
    public static void zipFile(String destZipPath, File srcFile) throws Exception {
        // Entry paths are relative to srcFile. The stream is always closed, even when writing
        // an entry fails.
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(destZipPath));
        try {
            addToZip(zipOut, srcFile, "");
            System.out.println("zip done");
        } finally {
            zipOut.close();
        }
    }

    /**
     * basePath is empty only at the root call. It then holds the relative path of the file or
     * directory being added, without a trailing slash.
     */
    private static void addToZip(ZipOutputStream zos, File srcFile, String basePath) throws Exception {

        if (srcFile.isDirectory()) {
            File[] files = srcFile.listFiles();
            // You need and explicit entry for directory
            if (basePath.length() != 0) {
                zos.putNextEntry(new ZipEntry(basePath + "/"));
            }
            if (basePath.length() != 0) {
                // Adds the separator once here so each child's name can be appended to it
                // directly.
                basePath = basePath + "/";
            } else {
                basePath = "";
            }
            for (int i = 0; i < files.length; i++) {
                addToZip(zos, files[i], basePath + files[i].getName());
            }
        } else {
            // A single file zipped on its own has an empty basePath, so its bare name becomes the
            // entry.
            zos.putNextEntry(new ZipEntry(basePath.length() != 0 ? basePath : srcFile.getName()));
            FileInputStream fis = new FileInputStream(srcFile);
            try {
            // Copies in 4096-byte chunks straight into the current entry. The next putNextEntry
            // closes that entry.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
            } finally {
                fis.close();
            }
        }
    }

}
