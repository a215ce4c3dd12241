/*
 * Manages firmware update (OTA) state for a watch: it locates downloaded .ota files and their XML
 * manifest, reads version headers, and keeps flags and versions in one named SharedPreferences
 * file. Every static accessor builds a throwaway VersionUtil whose field initializers open that
 * store, so each call reads current values and commits its own writes. openOtaFile rebuilds the
 * static baseMap from the manifest each time it runs, and compareBaseVersion later reads that map.
 * The shared lock makes getFormatEnable wait while parseOtaXml is writing the format preferences.
 * Version strings are compared mostly by a three-character segment cut from a fixed position.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.preference.NamedPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;
import com.android.fota.FotaManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class VersionUtil {
    /**
     * Taken from the application object on each construction, so WifiWatchApp must be set up
     * before any static method here runs.
     */
    private Context context = WifiWatchApp.getApplication().getApplicationContext();
    /**
     * Named after this class, so every instance opens the same preference file.
     */
    private SharedPreferences prefs = new NamedPreferences(context, VersionUtil.class.getName());;
    private SharedPreferences.Editor prefsEditor = prefs.edit();

    VersionUtil() {}

    private static void setUpdateVersion( String StrV ) {
        // Holds the raw header version of the main file, as set from getOtaInputStream. Readers
        // get only its segment.
        SharedPreferences.Editor prefsEditor = new VersionUtil().prefsEditor;
        prefsEditor.putString( "s_updateVersion", StrV ).commit();
    }
    public static String getUpdateVersion() {
        SharedPreferences prefs = new VersionUtil().prefs;
        String v = prefs.getString( "s_updateVersion", "" );
        // For a stored "V1234567" this returns "234". A missing key gives "".
        return getVersionSegment(v);
    }

    /**
     * Caches the size for file types 0 to 2, where 0 means not measured yet. resetFileSizes clears
     * all three, so the next lookup reopens the files.
     */
    public static int[] fileSizes = new int[3];
    private static Runnable updateRunnable;
    /**
     * Held by parseOtaXml while it writes the format preferences and by getFormatEnable while it
     * reads them, so a read never sees half of one parse.
     */
    private static Object lock = new Object();

    /**
     * Maps each check_bin name to its base text. openOtaFile replaces it before every parse and
     * sets it to null when no manifest exists.
     */
    public static Map<String,String> baseMap;

    /**
     * Needs both the download flag and an openable main (type 0) file. The stream is opened only
     * to prove the file exists and is closed at once, but getOtaInputStream also stores the update
     * version along the way.
     */
    public static boolean isOtaFileReady(Context context){
        if(!FotaManager.getInstance(context).isAlreadyDownloaded()){
            Logger.info("VersionUtil", "readRealOtaFile isAlreadyDownload false");
            return false;
        }

        InputStream mFileStream = getOtaInputStream(context, 0);
        if(mFileStream == null){
            Logger.info("VersionUtil", "readRealOtaFile mFileStream == null");
            return false;
        }
        try {
            mFileStream.close();
        } catch (IOException e) {
            Logger.warn("VersionUtil", "", e);
        }
        Logger.info("VersionUtil", "readRealOtaFile return true");
        return true;
    }
    /**
     * The version is read before the download check, which opens and closes the file once. A
     * second open follows when downloaded, so the manifest is parsed twice per call. The caller
     * must close the stream it gets back.
     */
    public static InputStream getOtaInputStream(Context context, int type){
        String version = readOtaVersion(FotaManager.getInstance(context).getDownloadDir(), type);
        // set update version
        if(FotaManager.getInstance(context).isAlreadyDownloaded()){
            Logger.info("VersionUtil","getRealOtaFileInputStream ok");
            setUpdateVersion( version );
            return openOtaFile(FotaManager.getInstance(context).getDownloadDir(), type);
        }
        Logger.info("VersionUtil","getRealOtaFileInputStream fail");
        return null;
    }

    /**
     * Type 0, 1 and 2 select file prefixes M1, S1 and Q1, and any other type returns null. The
     * manifest is always the first M1*.xml, whatever the type.
     */
    public static InputStream openOtaFile(File dir, int type) {
        if ( dir == null || !dir.isDirectory()) return null;

        String prefix = null;
        switch (type) {
            case 0:
                prefix = "M1";
                break;
            case 1:
                prefix = "S1";
                break;
            case 2:
                prefix = "Q1";
                break;
            default:
                return null;
        }

        try {
            InputStream mFileStream;


            try {
                // reset sBaseMap
                baseMap = new HashMap<String,String>();
                File xmlFile = null;
                File[] files = dir.listFiles();
                for (File f : files) {
                    if(f.getName().startsWith("M1") && f.getName().endsWith(".xml")) {
                        xmlFile = new File(dir, f.getName());
                        break;
                    }
                }
                // Without a manifest no .ota file is opened, even if one matching the prefix
                // exists.
                if(xmlFile == null) {
                    baseMap = null;
                    return null;
                }
                InputStream inputstream =  new FileInputStream(xmlFile);
                try {
                    parseOtaXml(inputstream);
                } finally {
                    inputstream.close();
                }
            } catch (Exception exception) {
                // A parse failure is only logged, and the .ota search below still runs with
                // whatever baseMap holds.
                Logger.error("VersionUtil", "", exception);
            }

            // Returns the first name matching the prefix and ".ota". File.list gives no order, so
            // with several matches the one chosen is not fixed.
            for (String s : dir.list()) {
                Logger.info("VersionUtil", s);
                if (s.startsWith(prefix) && s.endsWith(".ota")) {
                    mFileStream = new FileInputStream ( new File (dir, s) );
                    return mFileStream;
                }
            }

        } catch (IOException exception) {
            Logger.warn("VersionUtil", "", exception);
        } catch (Exception exception) {
            Logger.warn("VersionUtil", "", exception);
        }
        Logger.info("VersionUtil", "cant found ota file :" + prefix);
        return null;
    }

    public static void resetFileSizes(){
        final int len = fileSizes.length;
        for(int i=0;i<len;i++){
            fileSizes[i] = 0;
        }
    }
    /**
     * A type past the array end returns 0. A missing file also returns 0 and is not cached, so the
     * next call tries again.
     */
    public static int getOtaFileSize(Context context, int type){
        if(type >= fileSizes.length){
            return 0;
        }
        int fileLength = 0;
        if(fileSizes[type] == 0){
            InputStream mFileStream = getOtaInputStream(context, type);
            if(mFileStream == null){
                return 0;
            }
            try {
                // For a freshly opened FileInputStream, available() gives the bytes left, which
                // here is the whole file size.
                fileSizes[type] = mFileStream.available();
                fileLength = fileSizes[type];
                mFileStream.close();
            } catch (IOException e) {
                Logger.warn("VersionUtil","",e);
            }
        }else{
            fileLength = fileSizes[type];
        }
        return fileLength;
    }

    /**
     * Compares the three-character segment of strV with the manifest base for fileType, and only
     * when both start with the same character. For strV "ab305cd" with base "301", both start with
     * "3" and the result is "305".compareTo("301") = 4. It returns -1 when there is no base, when
     * the first characters differ, or when baseMap is null, through the caught
     * NullPointerException.
     */
    public static int compareBaseVersion(String fileType, String strV){
        String strV2 ;
        int strV2Ret = -1;
        try {
            strV2 = getVersionSegment(strV);
            String baseV = baseMap.get(fileType);
            if (baseV != null && strV2 != null &&
                    getVersionPrefix(baseV).equals(getVersionPrefix(strV2))) {
                strV2Ret = strV2.compareTo(baseMap.get(fileType));
            }
            Logger.info("VersionUtil", baseV + " compare with "+ strV +" ="+ strV2Ret );
            return strV2Ret;
        }catch (NullPointerException e){
            Logger.warn("VersionUtil","",e);
        }
        return -1;
    }

    /**
     * Returns the first character. An empty string is caught as an index error and gives null.
     */
    public static String getVersionPrefix(String strV) {
        String strRet = null;
        try {
            strRet = strV.substring(0,1);
        } catch (StringIndexOutOfBoundsException ex) {
            Logger.warn("VersionUtil","",ex);
        }
        return strRet;
    }

    /**
     * Keeps the characters at index 2 to 4 and returns "" for null or anything shorter than five
     * characters. For example, "V1234567" gives "234".
     */
    public static String getVersionSegment(String strV) {
        String strRet = "";
        try {
            if ( strV != null && strV.length() >= 5) {
                strRet = strV.substring(2,5);
            }

        } catch (StringIndexOutOfBoundsException ex) {
            Logger.warn("VersionUtil","",ex);
        }
        return strRet;
    }

    /**
     * Reads one chunk of at most 20 bytes from the file's start and does not close the stream. The
     * whole buffer is decoded, but bytes not read stay zero, and trim() strips those NUL
     * characters from the ends.
     */
    public static String readFirmwareVersion(InputStream inputStream) {
        String strRet = "";
        try {
            if(inputStream == null)return strRet;
            int len = 20;
            byte[] buffer = new byte[len];
            int nLength = inputStream.read( buffer, 0, len );
            if (nLength > 0) {
                strRet = new String( buffer ).trim();
            }
            Logger.info("VersionUtil","getFirmwareVersion from file: "+strRet);

        } catch (IOException ex) {
            Logger.warn("VersionUtil","",ex);
        }
        return strRet;
    }
    public static String getOtaVersion(Context context, int type) {
        return readOtaVersion(FotaManager.getInstance(context).getDownloadDir(), type);
    }

    /**
     * Returns null when no matching file exists and "" when the file is empty, so callers can tell
     * the two apart.
     */
    public static String readOtaVersion(File dir, int type) {
        InputStream inputStream = openOtaFile(dir, type);
        if ( inputStream == null ) return null;
        String strRet = readFirmwareVersion(inputStream);
        if ( inputStream != null ) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.warn("VersionUtil","",e);
            }
        }
        return strRet;
    }


    public static void setNeedDownload(boolean bFlag) {
        SharedPreferences.Editor prefsEditor = new VersionUtil().prefsEditor;
        prefsEditor.putBoolean( "boolean_sNeedDownload", bFlag ).commit();
    }
    public static boolean needDownload() {
        SharedPreferences prefs = new VersionUtil().prefs;
        return prefs.getBoolean( "boolean_sNeedDownload", false );
    }

    /**
     * Read, change, write on one bitmask. With stored 0b0001, setting bit 2 gives 0b0101 and
     * clearing it gives 0b0001 again. nBit should be 0 to 31 to stay inside the int.
     */
    public static void setNeedUpdateBit(boolean flag, int nBit) {
        VersionUtil ins = new VersionUtil();
        int nNeedUpdate = ins.prefs.getInt( "int_sNeedUpdate", 0 );
        if (flag) nNeedUpdate |= (1 << nBit);
        else nNeedUpdate &= ~(1 << nBit);
        ins.prefsEditor.putInt( "int_sNeedUpdate", nNeedUpdate ).commit();
    }
    public static void setNeedUpdateAll(boolean flag) {
        VersionUtil ins = new VersionUtil();
        // 0xFF sets only bits 0 to 7, so isNeedUpdate for a higher bit stays false after this.
        int nNeedUpdate = (flag ? 0xFF : 0);
        ins.prefsEditor.putInt( "int_sNeedUpdate", nNeedUpdate ).commit();
    }
    public static boolean isNeedUpdate(int nBit) {
        SharedPreferences prefs = new VersionUtil().prefs;
        int nNeedUpdate = prefs.getInt("int_sNeedUpdate", 0 );
        return ((nNeedUpdate & (1 << nBit)) != 0);
    }

    public static boolean canUpdate() {
        VersionUtil ins = new VersionUtil();
        int nNeedUpdate = ins.prefs.getInt( "int_sNeedUpdate", 0 );

        boolean bAllowUpdate = ins.prefs.getBoolean( "boolean_sCanUpdate", false);
        // Needs both the stored permission and at least one pending update bit. Both default to
        // off.
        return bAllowUpdate && nNeedUpdate != 0;
    }
    public static void setCanUpdate(boolean bUpdatable) {
        Logger.info("VersionUtil","sCanUpdate = "+bUpdatable);
        VersionUtil ins = new VersionUtil();
        ins.prefsEditor.putBoolean( "boolean_sCanUpdate", bUpdatable ).commit();
    }

    private static final Class[] activities = {
            WatchActivity.class,
            MoveActivity.class,
    };

    public static void parseOtaXml(InputStream inputstream)
            throws Exception {

        // The caller must have set baseMap to a non-null map first, since name and base pairs are
        // put straight into it.
        synchronized (lock) {
            // Defaults to true when the manifest has no format_flag tag. Any text other than "1"
            // or "true" makes it false.
            Boolean formatFlag = true;
            String formatBaseVersion = null;
            String strBaseMapNameKey = null;

            int eventType = 0;
            boolean readBaseMapFlag = false;

            XmlPullParser xmlpullparser = Xml.newPullParser();
            xmlpullparser.setInput(inputstream, "UTF-8");
            for (eventType = xmlpullparser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlpullparser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = xmlpullparser.getName();
                        if ("root".equals(tagName)){
                            int cnt = xmlpullparser.getAttributeCount();
                            for(int i=0;i<cnt;i++) {
                                Log.d("VersionUtil",xmlpullparser.getAttributeName(i) +":"+xmlpullparser.getAttributeValue(i));
                            }
                        } else if ("format_flag".equals(tagName)) {
                            String sFlag = xmlpullparser.nextText();
                            if (sFlag != null) {
                                formatFlag = sFlag.equals("1") || sFlag.equals("true");
                                Logger.info("VersionUtil", "read OTA format flag :" + formatFlag);
                            }
                        } else if ("format_base_version".equals(tagName)) {
                            String sBaseV = xmlpullparser.nextText();
                            if (sBaseV != null) {
                                formatBaseVersion = sBaseV;
                                Logger.info("VersionUtil", "read OTA format_base_version :" + formatBaseVersion + " format flag=" + formatFlag);
                            }
                        } else if ("check_bin".equals(tagName)) {
                            // name and base tags count only inside check_bin. A base with no name
                            // before it is skipped, and a name stays in effect until check_bin
                            // closes.
                            readBaseMapFlag = true;
                        } else if (readBaseMapFlag) {
                            if ("name".equals(tagName)) {
                                strBaseMapNameKey = xmlpullparser.nextText();
                            } else if ("base".equals(tagName) && strBaseMapNameKey != null) {
                                baseMap.put(strBaseMapNameKey, xmlpullparser.nextText());
                                Logger.info("VersionUtil", "sBaseMap key=  " + strBaseMapNameKey + " Text = " + baseMap.get(strBaseMapNameKey));
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String s = xmlpullparser.getName();
                        if ("check_bin".equals(s)) {
                            readBaseMapFlag = false;
                            strBaseMapNameKey = null;
                        } else if ("format_flag".equals(s)) {
                        }
                        break;

                    default:
                        continue;
                }
            }

            Log.v("VersionUtil", "sBaseMap:"+baseMap.toString());
            // save format flag and format base version
            VersionUtil ins = new VersionUtil();
            ins.prefsEditor.putBoolean("boolean_sFormatEnable", formatFlag).commit();
            // A null formatBaseVersion is stored through putString, which Android treats as
            // removing the key. getFormatEnable then falls back to the stored flag.
            ins.prefsEditor.putString("String_sFormatBaseVersion", formatBaseVersion).commit();
        }
    }

    /**
     * Cuts the version name at the first '-', or at an earlier NUL character if there is one. For
     * "2.3.1-beta" this gives "2.3.1", and a name with no '-' is returned whole.
     */
    public static String getApkVersionName(Context context) {
        try {
            // ---get the package info---
            String strPackageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(strPackageName, 0);
            int nSep = pi.versionName.indexOf( '-' );
            int nSepZ = pi.versionName.indexOf( 0);
            Log.d("VersionUtil","getApkVersionName strPackageName :" + strPackageName);
            Log.d("VersionUtil","getApkVersionName nSep="+nSep+", nSepZ="+nSepZ + " versionName :" + pi.versionName);
            if (nSep != -1) {
                if (nSepZ != -1) {
                    return pi.versionName.substring( 0, (nSep > nSepZ)? nSepZ : nSep );
                }else{
                    return pi.versionName.substring( 0, nSep );
                }

            }else{
                return pi.versionName;
            }

        }catch (PackageManager.NameNotFoundException e ) {
            return "";
        }

    }
    /**
     * Cuts at the later of the first '-' and the last '0'. For "2.3.1-beta" the kept part is
     * "2.3.1". If the kept part still has a '-', which happens when a '0' follows it, "test" is
     * added to the end.
     */
    public static String getApkVersionDisplay(Context context) {
        try {
            // ---get the package info---
            String strPackageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(strPackageName, 0);
            String versionStrP = "";
            int nSep = pi.versionName.indexOf( '-' );
            int nSepZ = pi.versionName.lastIndexOf( '0');
            Log.d("VersionUtil","getApkVersionName nSep="+nSep+", nSepZ="+nSepZ);

            if (nSep != -1) {
                if (nSepZ != -1) {
                    versionStrP = pi.versionName.substring( 0, (nSep > nSepZ)? nSep : nSepZ );
                }else{
                    versionStrP = pi.versionName.substring( 0, nSep );
                }

            }else{
                versionStrP = pi.versionName;
            }
            String versionStr ;
            if(versionStrP.contains("-"))
                versionStr = versionStrP+"test";
            else
                versionStr = versionStrP;

            return versionStr;
        }catch (PackageManager.NameNotFoundException e ) {
            return "";
        }

    }


    public static Runnable getUpdateRunnable() {
        return updateRunnable;
    }

    public static void setFlagCheckRomOk( boolean bCheckOk ) {
        VersionUtil ins = new VersionUtil();
        ins.prefsEditor.putBoolean( "boolean_sFlagCheckRomOK", bCheckOk ).commit();
        // The "check_rom_ok" broadcast goes out only when the flag is set to true.
        if ( bCheckOk ) {
            ActivityTracker.getInstance().sendAppBroadcast( new Intent("check_rom_ok") );
        }
    }

    public static void setDebugFormatEnable(boolean flag){
        VersionUtil ins = new VersionUtil();
        // Turns the debug override on and sets its value, with both written in a single commit.
        ins.prefsEditor.putBoolean("boolean_sDebugFormatEnable", flag);
        ins.prefsEditor.putBoolean("boolean_DebugFormatFlagUse", true);
        ins.prefsEditor.commit();
    }

    public static void setDebugFormatFlagUse(boolean flag) {
        VersionUtil ins = new VersionUtil();
        boolean sDebugFormatEnable = ins.prefs.getBoolean("boolean_sDebugFormatEnable", false);
        // Turning the override off also clears the debug value. Turning it on keeps any value
        // already stored.
        if(!flag)sDebugFormatEnable = false;
        ins.prefsEditor.putBoolean("boolean_sDebugFormatEnable", sDebugFormatEnable).commit();
        ins.prefsEditor.putBoolean("boolean_DebugFormatFlagUse", flag).commit();

    }

    public static boolean isDebugFormatFlagUse() {
        VersionUtil ins = new VersionUtil();
        return ins.prefs.getBoolean("boolean_DebugFormatFlagUse", false);
    }

    // return sFormatEnable
    public static boolean getFormatEnable(Context context) {
        boolean sDebugFormatEnable ;
        String sFormatBaseVersion ;
        boolean sFormatEnable ;
        boolean sDebugFormatFlagUse ;
        // The lock makes this wait until any running parseOtaXml has stored its flag and base
        // version.
        synchronized (lock) {
            VersionUtil ins = new VersionUtil();
            sDebugFormatEnable = ins.prefs.getBoolean("boolean_sDebugFormatEnable", false);
            sDebugFormatFlagUse = ins.prefs.getBoolean("boolean_DebugFormatFlagUse", false);
            sFormatBaseVersion = ins.prefs.getString("String_sFormatBaseVersion", null);
            sFormatEnable = ins.prefs.getBoolean("boolean_sFormatEnable", true);
            // The debug override wins first, then a stored base version, then the stored flag,
            // which defaults to true.
            if(sDebugFormatFlagUse){
                Logger.info("VersionUtil","getFormatEnable in DebugFormatFlagUse, sDebugFormatEnable="+sDebugFormatEnable);
                return sDebugFormatEnable;
            }
            if(sFormatBaseVersion != null){
                String watchV = WatchSettings.getInstance(context).getRomMainCodeVersion();
                String watchVersion = getVersionSegment(watchV);
                // For a watch ROM version "V1204XYZ", the segment is "204". Against a base of
                // "210", the first characters match, "20" and "21" differ, and neither is "13", so
                // "204".compareTo("210") is negative and formatting is enabled.
                boolean ret = compareVersion(watchVersion, sFormatBaseVersion) < 0;
                Logger.info("VersionUtil","getFormatEnable sFormatBaseVersion="+sFormatBaseVersion +" watchVersion= "+watchVersion+" ret="+ret);
                return ret;
            }
            Logger.info("VersionUtil","getFormatEnable sFormatEnable="+sFormatEnable);
            return sFormatEnable;
        }
    }

    public static int getOtaState() {
        VersionUtil ins = new VersionUtil();
        return ins.prefs.getInt("int_mOtaState", 0);
    }
    public static String getOtaDownloadedVersion() {
        VersionUtil ins = new VersionUtil();
        return ins.prefs.getString("s_OtaDownLoadedVersion", "");
    }
    public static void setOtaState(int nFlag) {
        VersionUtil ins = new VersionUtil();
        ins.prefsEditor.putInt("int_mOtaState", nFlag).commit();
        Logger.debug("VersionUtil", "setOtaState:" + nFlag);
    }
    public static void setOtaDownloadedVersion(String download_version) {
        VersionUtil ins = new VersionUtil();
        ins.prefsEditor.putString("s_OtaDownLoadedVersion", download_version).commit();
        Logger.debug("VersionUtil", "setOtaDownLoadedVersion:" + download_version);
    }

    /**
     * Returns -1 if either value is null or shorter than three characters, or if their first
     * characters differ. When the first two characters match, the result is a plain string
     * comparison. When only the first matches, either side starting with "13" gives -1, and
     * otherwise a string comparison is used.
     */
    public static int compareVersion(String v1 ,String v2){
        if(v1 == null || v1.isEmpty() || v1.length() < 3 || v2 == null || v2.isEmpty() || v2.length() < 3){
            return -1;
        }else{
            if(v1.substring(0,1).equals(v2.substring(0,1))){
                if(v1.substring(0,2).equals(v2.substring(0,2)))
                    return v1.compareTo(v2);
                else{
                    if(v1.substring(0,2).equals("13") || v2.substring(0,2).equals("13"))
                        return -1;
                    else
                        return v1.compareTo(v2);
                }
            }else
                return -1;
        }
    }

    /**
     * Follows the same prefix rules as compareVersion but gives a yes or no. A missing or short v1
     * is incompatible, while a missing or short v2 counts as compatible.
     */
    public static boolean isCompatibleVersion(String v1 ,String v2){
        if(v1 == null || v1.isEmpty() || v1.length() < 3){
            return false;
        }else if(v2 == null || v2.isEmpty() || v2.length() < 3){
            return true;
        }else{
            if(v1.substring(0,1).equals(v2.substring(0,1))){
                if(v1.substring(0,2).equals(v2.substring(0,2)))
                    return true;
                else{
                    if(v1.substring(0,2).equals("13") || v2.substring(0,2).equals("13"))
                        return false;
                    else
                        return true;
                }
            }else
                return false;
        }
    }

    //return: 0 == no download reference, 1 == download reference present, -1 == no watch reference
    public static int isSameCuReference(Context context) {
        WatchSettings watchSettings = WatchSettings.getInstance(context);
        String watchCUReference = watchSettings.getRomCurefData().trim();
        String downloadCUReference = watchSettings.getOtaCurefData().trim();
        Logger.info("VersionUtil","isSameCUReference: watchCUReference = "+watchCUReference +" downloadCUReference = "+downloadCUReference);
        if (watchCUReference == null)
            return -1;
        else {
            if(downloadCUReference == null || downloadCUReference.isEmpty()) {
                return 0;
            } else if (downloadCUReference.equals(watchCUReference)) {
                Logger.info("VersionUtil","isSameCUReference: return= "+1);
                return 1;
            }
            return 1;
        }
    }

    /**
     * Each getOtaVersion call opens a file and parses the manifest again. The first non-empty
     * segment is returned, checking main, then type 1, then type 2, and "" if none has one.
     */
    public static String getDownloadedVersion(Context context){
        String downloadMainVersion = getOtaVersion(context,0);
        String downloadRes1Version = getOtaVersion(context,1);
        String downloadRes2Version = getOtaVersion(context,2);

        downloadMainVersion = getVersionSegment(downloadMainVersion);
        downloadRes1Version = getVersionSegment(downloadRes1Version);
        downloadRes2Version = getVersionSegment(downloadRes2Version);

        Logger.info("VersionUtil","onPostExecute  downloadMainVersion= "+downloadMainVersion+" downloadRes1Version= "+downloadRes1Version+" downloadRes2Version= "+downloadRes2Version);
        if(downloadMainVersion != null && downloadMainVersion != "")
            return downloadMainVersion;
        else if(downloadRes1Version != null && downloadRes1Version != "")
            return downloadRes1Version;
        else if(downloadRes2Version != null && downloadRes2Version != "")
            return downloadRes2Version;
        else
            return "";
    }

}
