/*
 * Keeps a watch's settings in a named SharedPreferences store whose name ends with the tracker's
 * device serial, so each serial has its own set of values. Setters write a key through a shared
 * Editor and commit right away. Getters read the same key with a fixed default, which applies
 * until a setter has written it. getInstance builds a fresh instance on every call instead of
 * caching one. A few values are composed rather than stored: getRomVersions joins seven version
 * strings, getMenuBytes packs eight menu slots into bytes, and two int defaults are built from
 * shifted fields.
 */
package com.cyrero.movetime.wifiwatch.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.smartings.util.ConstantsCommon;

import java.util.Set;

/**
 * Final, with a private constructor, so the static getInstance factory is the only way to get an
 * instance.
 */
public final class WatchSettings {
    /**
     * Set to 9 by the constructor and not read by any method in this class.
     */
    private final int	    storeVersion;
    /**
     * Backing store for every getter; it is bound to one device serial for the lifetime of this
     * instance.
     */
    private SharedPreferences prefs;
    /**
     * One Editor shared by most setters; because each setter commits straight after its put, no
     * pending edit carries over into the next setter's commit.
     */
    private SharedPreferences.Editor editor;

    /**
     * Computed once when the class loads; the three language getters return it when their key has
     * never been written.
     */
    private static final String defaultLanguage = LocaleUtil.getDefaultLanguage();

    private WatchSettings(Context ctx) {
        storeVersion = 9;

        // The serial is read when the instance is built, so if the serial changes, a later
        // getInstance call opens a different store and sees none of the earlier values.
        prefs = new NamedPreferences(ctx, "settings_sync_"+Tracker.getDeviceSerial());
        editor = prefs.edit();
    }


    /**
     * Synchronized on the class but not cached, so every call constructs a new store wrapper and
     * Editor. A null context falls back to the application context.
     */
    public synchronized static WatchSettings getInstance(Context context) {
        if (null == context) {
            return new WatchSettings(WifiWatchApp.getApplication().getApplicationContext());
        }
        return new WatchSettings(context);
    }

    public void setBatteryProgress(int progress) {
        editor.putInt("key_setting_battery_progress", progress);
        // commit writes synchronously on the calling thread; its boolean success result is
        // discarded here, as in most setters.
        editor.commit();
    }

    public int getBatteryProgress() {
        // Reads 100 until setBatteryProgress has stored a value.
        return prefs.getInt("key_setting_battery_progress", 100);
    }

    public void setBatteryLevel(int value) {
        editor.putInt("key_setting_battery_level", value);
        editor.commit();
    }

    public int getBatteryLevel() {
        return prefs.getInt("key_setting_battery_level", 0);
    }

    public void setBatteryCharging(boolean isCharging) {
        editor.putBoolean("key_setting_battery_charging_status",isCharging);
        editor.commit();
    }

    public boolean isBatteryCharging() {
        return prefs.getBoolean("key_setting_battery_charging_status",false);
    }

    public void setBatteryPercent(int value){
        editor.putInt("key_setting_battery_percent",value);
        editor.commit();
    }

    public int getBatteryPercent(){
        return prefs.getInt("key_setting_battery_percent",0);
    }

    /**
     * Joins seven stored strings with a newline between each, so the result always has six
     * newlines; if only the main code version is "A", the result is "A" followed by six newlines.
     * The hw, OTA service, CUREF and FOTA values are not part of this string.
     */
    public String getRomVersions(){
        String romVersion = "";
        romVersion += prefs.getString("key_setting_rom_main_code_version","") + "\n";
        romVersion += prefs.getString("key_setting_rom_Uboot_version","") + "\n";
        romVersion += prefs.getString("key_setting_rom_bootloader_version","") + "\n";
        romVersion += prefs.getString("key_setting_rom_csr_version","") + "\n";
        romVersion += prefs.getString("key_setting_rom_rs0_version","") + "\n";
        romVersion += prefs.getString("key_setting_rom_rs1_version","") + "\n";
        romVersion += prefs.getString("key_setting_rom_rs2_version","");
        return romVersion;
    }

    public void setRomMainCodeVersion(String version){
        editor.putString("key_setting_rom_main_code_version",version);
        editor.commit();
    }

    public String getRomMainCodeVersion() {
        return prefs.getString("key_setting_rom_main_code_version","");
    }

    public void setOtaServiceVersion(String version){
        editor.putString("key_setting_ota_service_version",version);
        editor.commit();
    }

    public String getOtaServiceVersion() {
        return prefs.getString("key_setting_ota_service_version","");
    }

    public void setRomUbootVersion(String version){
        editor.putString("key_setting_rom_Uboot_version",version);
        editor.commit();
    }

    public String getRomUbootVersion() {
        return prefs.getString("key_setting_rom_Uboot_version","");
    }

    public void setRomBootloaderVersion(String version){
        editor.putString("key_setting_rom_bootloader_version",version);
        editor.commit();
    }

    public String getRomBootloaderVersion() {
        return prefs.getString("key_setting_rom_bootloader_version","");
    }

    public void setRomCsrVersion(String version) {
        editor.putString("key_setting_rom_csr_version",version);
        editor.commit();
    }

    public String getRomCsrVersion() {
        return prefs.getString("key_setting_rom_csr_version","");
    }

    public void setRomRs2Version(String version) {
        editor.putString("key_setting_rom_rs2_version",version);
        editor.commit();
    }

    public String getRomRs2Version() {
        return prefs.getString("key_setting_rom_rs2_version","");
    }

    public void setRomHwVersion(String version){
        editor.putString("key_setting_rom_hw_version",version);
        editor.commit();
    }

    public String getRomHwVersion() {
        return prefs.getString("key_setting_rom_hw_version","");
    }

    public void setRomRs1Version(String version){
        editor.putString("key_setting_rom_rs1_version",version);
        editor.commit();
    }

    public String getRomRs1Version() {
        return prefs.getString("key_setting_rom_rs1_version","");
    }

    public void setRomRs0Version(String version){
        editor.putString("key_setting_rom_rs0_version",version);
        editor.commit();
    }

    public String getRomRs0Version() {
        return prefs.getString("key_setting_rom_rs0_version","");
    }

    public void setAlarmEnabled(boolean enabled) {
        editor.putBoolean("key_setting_alarm", enabled);
        editor.commit();
    }

    public boolean isAlarmEnabled() {
        // Defaults to enabled when the key has never been written.
        return prefs.getBoolean("key_setting_alarm", true);
    }


    public void setNfcControl(boolean enabled) {
        // Put and commit chained on the shared Editor; this has the same effect as the
        // two-statement form used in the earlier setters.
        editor.putBoolean("key_setting_nfc_control",enabled).commit();
    }

    public boolean isNfcControl() {
        return prefs.getBoolean("key_setting_nfc_control",true);
    }

    public void setAntiLossReminder(boolean enabled) {
        editor.putBoolean("key_setting_anti_loss_reminder", enabled).commit();

    }

    public boolean isAntiLossReminder() {
        return prefs.getBoolean("key_setting_anti_loss_reminder", false);
    }

    public void setSedentaryReminder(boolean enabled) {
        editor.putBoolean("key_setting_sedentary_reminder", enabled).commit();
    }

    public boolean isSedentaryReminder() {
        return prefs.getBoolean("key_setting_sedentary_reminder", true);
    }

    /**
     * No method in this class writes this key; through this class it is only read, and it returns
     * false when absent.
     */
    public boolean isSosReminder() {
        return prefs.getBoolean("key_setting_sos_reminder", false);
    }

    public void setCalendarReminder(boolean enabled) {
        editor.putBoolean("key_setting_calendar_reminder", enabled).commit();    }

    public boolean isCalendarReminder() {
        return prefs.getBoolean("key_setting_calendar_reminder", true);
    }

    public void setCameraReminder(boolean enabled) {
        editor.putBoolean("key_setting_camera_reminder", enabled).commit();    }

    public boolean isCameraReminder() {
        return prefs.getBoolean("key_setting_camera_reminder", true);
    }

    public void setMusicReminder(boolean enabled) {
        editor.putBoolean("key_setting_music_reminder", enabled).commit();    }

    public boolean isMusicReminder() {
        return prefs.getBoolean("key_setting_music_reminder", true);
    }

    public void setVideoReminder(boolean enabled) {
        editor.putBoolean("key_setting_video_reminder", enabled).commit();    }

    public boolean isVideoReminder() {
        return prefs.getBoolean("key_setting_video_reminder", true);
    }

    public void setNotificationApplicationIds(Set<String> selectSet) {

        // The set is removed and committed before the new one is put. The put is therefore seen as
        // a change even when the caller passes back the same Set instance the getter returned.
        // This costs two separate writes.
        editor.remove("key_notifications_applications_ids");
        editor.commit();
        editor.putStringSet("key_notifications_applications_ids", selectSet).commit();
    }

    public Set<String> getNotificationApplicationIds() {
        // Returns null, not an empty set, when nothing has been stored, so callers must check for
        // null before iterating.
        return prefs.getStringSet("key_notifications_applications_ids", null);
    }

    public boolean isNotificationReminder() {
        return prefs.getBoolean("key_setting_notification_reminder", false);
    }

    public void setHomeTimeSwitcher(boolean enabled) {
        editor.putBoolean("key_setting_home_time_switcher",enabled).commit();
    }

    public boolean isHomeTimeSwitcher() {
        return prefs.getBoolean("key_setting_home_time_switcher",true);
    }

    public void setCallingAlarmSwitcher(boolean enabled) {
        editor.putBoolean("key_setting_calling_alarm_switcher",enabled).commit();
    }

    public boolean isCallingAlarmSwitcher() {
        return prefs.getBoolean("key_setting_calling_alarm_switcher",true);
    }

    public void setActivateSwitchSensitivityLevel(int sensitivityLevel) {
        editor.putInt("key_setting_activate_switch_with_sensitivity_level",sensitivityLevel).commit();
    }

    public int getActivateSwitchSensitivityLevel() {
        // The default is 1 + (3 << 8) = 1 + 768 = 769, so the low byte holds 1 and the next byte
        // holds 3. Stored values replace the whole int.
        return prefs.getInt("key_setting_activate_switch_with_sensitivity_level",1 +(3<<8));
    }

    public void setScreenTimeOut(int value) {
        editor.putInt("key_setting_screen_time_out", value).commit();
    }

    public int getScreenTimeOut() {
        // This key is independent of screen_timeout read by getWatchScreenTimeout, which has a
        // different default (10 there, 15 here).
        return prefs.getInt("key_setting_screen_time_out", 15);
    }

    public void setInactivityReminderValue(int value){
        editor.putInt("key_setting_value_inactivity_reminder",value).commit();
    }

    public int getInactivityReminderValue() {
        // The default is 1 + (60 << 8) = 1 + 15360 = 15361, so the low byte holds 1 and the next
        // byte holds 60.
        return prefs.getInt("key_setting_value_inactivity_reminder",1 + (60 << 8));
    }

    public void setInactivityReminderTime(int value) {
        editor.putInt("key_setting_value_inactivity_reminder_time",value).commit();
    }

    public int getInactivityReminderTime() {
        return prefs.getInt("key_setting_value_inactivity_reminder_time", 1187335);
    }

    public void setAntiLossValue(int value) {
        editor.putInt("key_setting_value_anti_loss", value).commit();
    }

    public int getAntiLossValue() {
        return prefs.getInt("key_setting_value_anti_loss", 0);
    }

    public void setCallingContactIds(Set<String> contactIds) {
        editor.remove("key_setting_calling_contact_ids");
        editor.commit();
        // Same remove-then-put sequence as setNotificationApplicationIds, so the whole set is
        // replaced and committed twice.
        editor.putStringSet("key_setting_calling_contact_ids",contactIds).commit();
    }

    public Set<String> getCallingContactIds() {
        return prefs.getStringSet("key_setting_calling_contact_ids",null);
    }

    public void setCallRemindAll(boolean callRemind) {
        // call_remind_all is also written by setCallRemindNone with the opposite sense, so the two
        // setters overwrite each other.
        editor.putBoolean("call_remind_all", callRemind);
        editor.commit();
    }

    public boolean isCallRemindAll() {
        // The default of true means that, before any write, isCallRemindAll is true and
        // isCallRemindNone is false.
        return prefs.getBoolean("call_remind_all",true);
    }



    public void setNotifyOnWatchSwitcher(boolean watchSwitcher) {
        editor.putBoolean("key_setting_notify_on_watch_switcher", watchSwitcher).commit();
    }

    public boolean isNotifyOnWatchSwitcher() {
        return prefs.getBoolean("key_setting_notify_on_watch_switcher", true);
    }

    public boolean isHfpBindStatus() {
        return prefs.getBoolean("key_settings_extra_hfp_bind_status", false);
    }

    public void setHfpBindStatus(boolean hfpBindStatus) {
        editor.putBoolean("key_settings_extra_hfp_bind_status", hfpBindStatus).commit();
    }

    public void setMuteOnWatchSwitcher(boolean muteOnWatchSwitcher) {
        editor.putBoolean("key_setting_mute_on_watch_switcher", muteOnWatchSwitcher).commit();

    }

    public boolean isMuteOnWatchSwitcher() {
        return prefs.getBoolean("key_setting_mute_on_watch_switcher", true);
    }

    public void setCalendarMuteOnWatchSwitch(boolean isCheckOk) {
        editor.putBoolean("key_setting_calendar_mute_on_watch_switch",isCheckOk).commit();

    }

    public boolean isCalendarMuteOnWatchSwitch() {
        return prefs.getBoolean("key_setting_calendar_mute_on_watch_switch",true);
    }

    public void  setIncomingMuteCheckBoxState(boolean isCheckOk) {
        editor.putBoolean("key_setting_incoming_mute_check_box_state",isCheckOk).commit();
    }

    public boolean isIncomingMuteCheckBoxState() {
        return prefs.getBoolean("key_setting_incoming_mute_check_box_state",true);
    }

    public void setIncomingMuteOnWatchSwitch(boolean isCheckOk) {
        editor.putBoolean("key_setting_incoming_mute_on_watch_switch",isCheckOk).commit();
    }

    public boolean isIncomingMuteOnWatchSwitch() {
        return prefs.getBoolean("key_setting_incoming_mute_on_watch_switch",true);
    }

    public void  setCalendarEventsMuteCheckBoxState(boolean isCheckOk) {
        editor.putBoolean("key_setting_calendar_events_mute_check_box_state",isCheckOk).commit();
    }

    public boolean isCalendarEventsMuteCheckBoxState() {
        return prefs.getBoolean("key_setting_calendar_events_mute_check_box_state",true);
    }

    public void setNotifyState(boolean notifyState) {
        editor.putBoolean("key_setting_notify_state",notifyState).commit();
    }

    public boolean isNotifyState() {
        return prefs.getBoolean("key_setting_notify_state",true);
    }

    public void setSnsReminder(boolean enabled) {
        // Logs the new value at info level before storing it.
        Log.i("messagelog","setMessageOnWatch = " + enabled);
        editor.putBoolean("key_setting_sns_reminder", enabled).commit();
    }

    public boolean isSnsReminder() {
        return prefs.getBoolean("key_setting_sns_reminder", true);
    }

    public void setIncomingCall(boolean enabled) {
        editor.putBoolean("key_setting_incoming_call", enabled).commit();
    }

    public boolean isIncomingCall() {
        return prefs.getBoolean("key_setting_incoming_call", true);
    }

    public void setMessageOnWatch(boolean enabled) {
        Log.i("messagelog","setMessageOnWatchView = " + enabled);
        editor.putBoolean("key_setting_message", enabled).commit();
    }

    public boolean isMessageOnWatch() {
        return prefs.getBoolean("key_setting_message", true);
    }

    public void setCallRemindNone(boolean enabled) {
        // Stores the negation in the shared call_remind_all key: setCallRemindNone(true) stores
        // false, after which isCallRemindAll returns false and isCallRemindNone returns true.
        editor.putBoolean("call_remind_all", !enabled);
        editor.commit();
    }

    public boolean isCallRemindNone() {
        // Negates the same key and default used by isCallRemindAll, so the two getters always
        // return opposite values.
        return !prefs.getBoolean("call_remind_all", true);
    }

    public void setShakeToMuteSwitcher(boolean isShakeToMute) {
        editor.putBoolean("key_setting_shake_to_mute_switcher",isShakeToMute).commit();

    }

    public boolean isShakeToMuteSwitcher() {
        return prefs.getBoolean("key_setting_shake_to_mute_switcher",false);
    }


    public  Set<String> getCommVipContactIds(){
        // The key is suffixed with the current cloud user id, read on every call, so each user has
        // a separate set inside the device's store. For user id 42 the key is
        // key_setting_comm_vip_contact_ids42. After the user id changes, this reads a different
        // key.
        String vipContactsKey = "key_setting_comm_vip_contact_ids" + CloudRequest.getUserId();
        return prefs.getStringSet(vipContactsKey, null);
    }

    public  void  setCommVipContactIds(Set<String> contactIds){
        String vipContactsKey = "key_setting_comm_vip_contact_ids" + CloudRequest.getUserId();
        // Clears the per-user key and commits before putting the new set, so the whole set is
        // replaced even if the same instance is passed back.
        editor.remove(vipContactsKey);
        editor.commit();
        editor.putStringSet(vipContactsKey, contactIds);
        editor.commit();
    }

    public int getMenu1() {
        // The eight menu slots default to 1 through 8 in slot order.
        return prefs.getInt("key_menu1", 1);
    }

    public int getMenu2() {
        return prefs.getInt("key_menu2", 2);
    }

    public int getMenu3() {
        return prefs.getInt("key_menu3", 3);
    }

    public int getMenu4() {
        return prefs.getInt("key_menu4", 4);
    }

    public int getMenu5() {
        return prefs.getInt("key_menu5", 5);
    }

    public int getMenu6() {
        return prefs.getInt("key_menu6", 6);
    }

    public int getMenu7() {
        return prefs.getInt("key_menu7", 7);
    }

    public int getMenu8() {
        return prefs.getInt("key_menu8", 8);
    }

    /**
     * Builds a nine-byte array: a leading 0, then slots 1 to 8. Each int is cast to byte, which
     * keeps only its low 8 bits, so a stored 300 is sent as 44 (300 = 256 + 44). With all
     * defaults, the result is {0,1,2,3,4,5,6,7,8}.
     */
    public byte[] getMenuBytes() { return new byte[] { 0, (byte)getMenu1(), (byte)getMenu2(), (byte)getMenu3(), (byte)getMenu4(), (byte)getMenu5(), (byte)getMenu6(), (byte)getMenu7(), (byte)getMenu8() }; }

    public int getTheme() {
        return prefs.getInt("key_theme", 0);
    }

    public int getLightLevel() {
        return prefs.getInt("key_light", 3);
    }

    public boolean isBlockingMode() {
        return prefs.getBoolean("blocking_mode", false);
    }

    //language:
    public void setWatchLanguage(String language){
        editor.putString("language_settings_watch",language).commit();
    }

    public void setPhoneLanguage(String language){
        editor.putString("language_settings_phone",language).commit();
    }

    public void setAbbPhoneLanguage(String language){
        editor.putString("language_settings_abb_phone",language).commit();
    }


    public String getWatchLanguage(){
        // Falls back to the language computed at class load; the phone and abbreviated phone
        // getters below use the same fallback.
        return prefs.getString("language_settings_watch",defaultLanguage);
    }

    public String getPhoneLanguage(){
        return prefs.getString("language_settings_phone",defaultLanguage);
    }

    public String getAbbPhoneLanguage(){
        return prefs.getString("language_settings_abb_phone",defaultLanguage);
    }

    public void setWatchScreenTimeout(int Timeout) {
        editor.putInt("screen_timeout",Timeout).commit();
    }

    public int getWatchScreenTimeout() {
        // Independent of key_setting_screen_time_out; it defaults to 10 when unset.
        return prefs.getInt("screen_timeout", 10);
    }

    // watch face
    public void setWatchFaceKey(int key){
        editor.putInt("watch_face_key",key).commit();
    }

    public int getWatchFaceKey(){
        return prefs.getInt("watch_face_key",1);
    }

    public  void setWatchFaceTypeKey(int type){
        editor.putInt("watch_face_type_key",type).commit();
    }
    public int getWatchFaceTypeKey(){
        return prefs.getInt("watch_face_type_key",0);
    }

    public  void setGoCurrentWatchfaceType(int type){
        editor.putInt("go_current_watchface_type_key",type).commit();
    }

    public int getGoCurrentWatchfaceType(){
        return prefs.getInt("go_current_watchface_type_key",0);
    }


    public void setGoWatchfaceData(int type, String data){
        // One key per type, made by appending the number: type 2 is stored under
        // go_watchface_data_key_type2.
        editor.putString("go_watchface_data_key_type"+String.valueOf(type),data).commit();
    }

    public String getGoWatchfaceData(int type) {
        // Returns null when no data has been stored for that type.
        return prefs.getString("go_watchface_data_key_type" + String.valueOf(type), null);
    }

    // the type of watch
    public void setWatchType(int Key, int WatchType) {
        // One int per key number, stored under WatchType_ plus the number; for example, key 3 is
        // stored under WatchType_3.
        editor.putInt("WatchType_" + String.valueOf(Key),WatchType).commit();
    }

    public int getWatchType(int Key) {
        // Returns -1 when no watch type has been stored for that key number.
        return prefs.getInt("WatchType_" + String.valueOf(Key),-1);
    }

    public long getLastSportSyncTime() {
        // Returns 0 when no sport sync time has been recorded.
        return prefs.getLong("Last_Sport_Sync_Time_Key",0);
    }

    public void setLastSportSyncTime(long time) {
        editor.putLong("Last_Sport_Sync_Time_Key",time).commit();
    }

    public String getRomCurefData() {
        return prefs.getString("key_setting_rom_CUREF_DATA","");
    }

    public void setRomCurefData(String data) {
        editor.putString("key_setting_rom_CUREF_DATA",data).commit();
    }

    public String getRomFotaVersion() {
        return prefs.getString("key_setting_rom_fota_version","");
    }

    public void setRomFotaVersion(String version) {
        editor.putString("key_setting_rom_fota_version",version).commit();
    }

    public String getRomFotaChecksum() {
        return prefs.getString("key_setting_rom_fota_checksum","");
    }

    public void setRomFotaChecksum(String checksum) {
        editor.putString("key_setting_rom_fota_checksum",checksum).commit();
    }

    public void setGifEnabled(boolean enabled){
        editor.putBoolean("gif",enabled).commit();
    }

    public boolean isGifEnabled(){
       return prefs.getBoolean("gif",true);
    }

    public String getOtaCurefData() {
        return prefs.getString("key_setting_OTA_CUREF_DATA","");
    }

    public void setOtaCurefData(String data) {
        editor.putString("key_setting_OTA_CUREF_DATA",data).commit();
    }

    public String getNotificationAppInfo() {
        return prefs.getString("key_setting_notificaiton_app_info", "");
    }

    public void setNotificationAppInfo(String data) {
        editor.putString("key_setting_notificaiton_app_info", data).commit();
    }

    public boolean isNotiBlePair() {
        return prefs.getBoolean("noti_ble_pair", false);
    }

    public boolean setNotiBlePair(boolean paired) {
        // Unlike most setters, this returns commit's result, which is true only when the value
        // reached persistent storage.
        return editor.putBoolean("noti_ble_pair", paired).commit();
    }

    public Set<String> getNotiSendedSns() {
        return prefs.getStringSet("noti_sended_sns", null);
    }

    public boolean setNotiSendedSns(Set<String> snslist) {
        // Returns commit's boolean result; the set is put directly, without the remove step used
        // by the other set setters.
        return editor.putStringSet("noti_sended_sns", snslist).commit();
    }


    public  void  setHomeTimeZoneId(String timezoneId){
        editor.putString("home_time_zone_id_key", timezoneId).commit();
    }

    public  String getHomeTimeZoneId(){
        // When no zone has been stored, this returns the literal home_time_zone_id_invalid rather
        // than null or an empty string, so callers compare against that text.
        return prefs.getString("home_time_zone_id_key", "home_time_zone_id_invalid");
    }

    public  void setTemperature(int temperature){
        editor.putInt("temperature_key", temperature).commit();
    }

    public int getTemperature(){
        return prefs.getInt("temperature_key", 0);
    }

    public  void  setDailyGoalReminder(boolean enabled){
        editor.putBoolean("daily_goal_reminder_key", enabled).commit();
    }

    public   boolean isDailyGoalReminder() {
        return prefs.getBoolean("daily_goal_reminder_key", true);
    }

    public void setDailyGoalLastShowDialogTime(long millSeconds){
        editor.putLong("daily_goal_last_show_dialog_time_key", millSeconds).commit();
    }

    public long getDailyGoalLastShowDialogTime() {
        return prefs.getLong("daily_goal_last_show_dialog_time_key", 0);
    }

    public void setLocationCity(String city) {
        Log.i("citydebug","saveLoacationCity city = " + city);
        editor.putString("location_city_key", city).commit();
    }

    public String getLocationCity() {
        // Reads the key once to log it and again to return it.
        Log.i("citydebug","getLoacationCity city = " + prefs.getString("location_city_key", ""));
        return prefs.getString("location_city_key", "");
    }

    public boolean isClimbingEnabled() {
        return prefs.getBoolean("climbing_enable", false);
    }

    public void setClimbingEnabled(boolean enabled) {
        // Writes through a new Editor from prefs.edit() instead of the shared one. It targets the
        // same store and commits on its own.
        prefs.edit().putBoolean("climbing_enable", enabled).commit();
    }

    public void setGifGuide(int key, boolean enabled) {
        // Only keys 1 and 2 map to stored flags; any other key is ignored and nothing is written.
        switch (key){
            case 1:
                prefs.edit().putBoolean("gif_guide_st", enabled).commit();
                break;
            case 2:
                prefs.edit().putBoolean("gif_guide_go", enabled).commit();
                break;
            default:
                break;
        }
    }

    public boolean isGifGuide(int key) {
        // Unknown keys return false. Keys 1 and 2 default to true until setGifGuide has written
        // them.
        boolean enabled = false;
        switch (key){
            case 1:
                enabled = prefs.getBoolean("gif_guide_st", true);
                break;
            case 2:
                enabled =  prefs.getBoolean("gif_guide_go", true);
                break;
            default:
                break;
        }
        return enabled;
    }

    public boolean isLanguageSet() {
        return prefs.getBoolean("isSetLanguage", false);
    }

    public void setLanguageSet(boolean enabled) {
        editor.putBoolean("isSetLanguage", enabled);
        editor.commit();
    }

    //app front run flag
    public boolean isAppFrontRun(){
        // The key name comes from the shared ConstantsCommon constant, so any other code using
        // that constant on this store reads the same flag.
        return prefs.getBoolean(ConstantsCommon.PREFERENCE_APP_FRONT_RUN,false);
    }

    public void setAppFrontRun(boolean enabled) {
        editor.putBoolean(ConstantsCommon.PREFERENCE_APP_FRONT_RUN,enabled);
        editor.commit();
    }

    //app run status
    public boolean isAppRunStatus(){
        // Reads a flag under a ConstantsCommon key name, defaulting to false when unset.
        return prefs.getBoolean(ConstantsCommon.PREFERENCE_APP_RUN_STATUS,false);
    }
    public void setAppRunStatus(boolean enabled) {
        editor.putBoolean(ConstantsCommon.PREFERENCE_APP_RUN_STATUS,enabled);
        editor.commit();
    }


    /**
     * for reboot bt status
     */
    public void setRebootBtStatus(boolean enabled){
        editor.putBoolean("key_setting_reboot_bt_status",enabled);
        editor.commit();
    }

    public boolean isRebootBtStatus(){
        return prefs.getBoolean("key_setting_reboot_bt_status",false);
    }

    /**
     * for determine whether MCU-Firmware call bt
     */
    public void setMcuHasBtCall(boolean enabled){
        editor.putBoolean("key_setting_mcu_has_bt_call",enabled);
        editor.commit();
    }

    public boolean isMcuHasBtCall(){
        // Defaults to true when the key has never been written.
        return prefs.getBoolean("key_setting_mcu_has_bt_call",true);
    }



    /**
     * Its body is empty, so calling it has no effect on any state here.
     */
    public static void init() {
    }


}
