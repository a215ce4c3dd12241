package com.cyrero.movetime.wifiwatch.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.model.Gender;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.model.UserProfile;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.GoalsSetActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.Calendar;

/**
 * The logged-in user's profile, the twin of VisitorProfilePreference: the same keys, in a
 * preference file named after the user id ("basic_user_info_" + id), so each user keeps his own.
 * Times ("_mtime") are in milliseconds, as the account's mtime is.
 * The profile setters mark the profile changed (to be uploaded) and push it to the watch, as
 * VisitorProfilePreference's do.
 */
public final class UserPreferences {
    private static final String TAG = "UserPreferences";

    private static UserPreferences instance;
    private static String userId = "";

    private final String owner;
    private final Context appContext;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private UserPreferences(Context context, String owner) {
        this.owner = owner;
        appContext = context.getApplicationContext();
        prefs = new NamedPreferences(context, "basic_user_info_" + owner);
        editor = prefs.edit();
    }

    /**
     * The store of the current user (see setUserId).
     */
    public static synchronized UserPreferences getInstance(Context context) {
        return getInstance(context, userId);
    }

    public static synchronized UserPreferences getInstance(Context context, String user) {
        String owner = user == null ? "" : user;
        if (instance == null || !instance.owner.equals(owner)) {
            instance = new UserPreferences(context, owner);
        }
        return instance;
    }

    /**
     * Sets whose profile getInstance(Context) returns: the id of the user who logged in.
     */
    public static synchronized void setUserId(String user) {
        userId = user == null ? "" : user;
    }

    public static synchronized void init(Context context) {
        instance = null;
        getInstance(context);
    }

    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Stores the profile the cloud account holds. When it equals the stored one nothing is
     * written or pushed; either way the profile's sync flags are set.
     */
    public boolean saveUserProfile(UserProfile profile) {
        if (profile.gender == getGender()
                && profile.height == getHeight()
                && profile.weight == prefs.getFloat("float_weight_kg", 0.0f)
                && profile.birthYear == getBirthYear()
                && profile.birthMonth == getBirthMonth()
                && profile.birthDay == getBirthDay()
                && profile.unit == getUnitValue()) {
            setProfileSyncFlags();
            return true;
        }
        // Gender.NA writes nothing, so the stored gender stays.
        if (profile.gender == Gender.female) {
            editor.putInt("gender", 1);
        } else if (profile.gender == Gender.male) {
            editor.putInt("gender", 0);
        }
        editor.putInt("height_cm", profile.height);
        editor.putFloat("float_weight_kg", profile.weight);
        editor.putInt("birth_year", profile.birthYear);
        editor.putInt("birth_month", profile.birthMonth);
        editor.putInt("birth_day", profile.birthDay);
        editor.putInt("unit", profile.unit);
        editor.putLong("_mtime", profile.updateTime);
        editor.commit();
        notifyProfileChanged();
        setProfileSyncFlags();
        return true;
    }

    private void setProfileSyncFlags() {
        SyncPreferences syncPreferences = SyncPreferences.getInstance(appContext);
        syncPreferences.setProfileGenderFlag(true);
        syncPreferences.setProfileAgeFlag(true);
        syncPreferences.setProfileHeightFlag(true);
        syncPreferences.setProfileWeightFlag(true);
    }

    /**
     * Stamps a changed profile field: the profile mtime becomes now, the profile is marked changed
     * and pushed to the watch.
     */
    private void commitProfileChange() {
        editor.putLong("_mtime", System.currentTimeMillis());
        editor.commit();
        setProfileChanged(true);
        notifyProfileChanged();
    }

    private void notifyProfileChanged() {
        SettingsSyncManager.syncPersonalInfo(appContext);
    }

    /**
     * Any value other than male, NA included, is stored as female (1).
     */
    public void setGender(Gender gender) {
        editor.putInt("gender", gender == Gender.male ? 0 : 1);
        commitProfileChange();
    }

    public Gender getGender() {
        // 0, male; 1, female; -1, N/A
        int genderValue = prefs.getInt("gender", 0);
        if (genderValue == 0) {
            return Gender.male;
        } else if (genderValue == 1) {
            return Gender.female;
        } else if (genderValue == -1) {
            return Gender.NA;
        }
        return null;
    }

    public void setName(String name) {
        editor.putString("name", name);
        commitProfileChange();
    }

    public String getName(String defaultName) {
        return prefs.getString("name", defaultName);
    }

    public String getUserName(String defaultName) {
        return getName(defaultName);
    }

    public String getNickname(String defaultName) {
        return getName(defaultName);
    }

    public String getNickname() {
        return getName("");
    }

    /**
     * The nickname as the cloud account holds it: stored without marking the profile changed.
     */
    public void setNickname(String nickname) {
        editor.putString("name", nickname).commit();
    }

    public void setHeight(int cm) {
        editor.putInt("height_cm", cm);
        commitProfileChange();
    }

    /**
     * The default depends on the stored gender: 170 for male or unset, 160 otherwise.
     */
    public int getHeight() {
        if (prefs.getInt("gender", 0) == 0) {
            return prefs.getInt("height_cm", 170);
        }
        return prefs.getInt("height_cm", 160);
    }

    public void setWeight(float kg) {
        editor.putFloat("float_weight_kg", kg);
        commitProfileChange();
    }

    public float getExactWeight() {
        if (prefs.getInt("gender", 0) == 0) {
            return prefs.getFloat("float_weight_kg", 70.0f);
        }
        return prefs.getFloat("float_weight_kg", 50.0f);
    }

    public float getWeightKg() {
        return getExactWeight();
    }

    public int getWeight() {
        return Math.round(getExactWeight());
    }

    /**
     * month is 1 to 12.
     */
    public void setBirthday(int year, int month, int day) {
        editor.putInt("birth_year", year);
        editor.putInt("birth_month", month);
        editor.putInt("birth_day", day);
        commitProfileChange();
    }

    public int getBirthYear() {
        return prefs.getInt("birth_year", 1985);
    }

    public int getBirthMonth() {
        return prefs.getInt("birth_month", 2);
    }

    public int getBirthDay() {
        return prefs.getInt("birth_day", 12);
    }

    /**
     * The birth year, which the callers pass to getAge.
     */
    public int getBirthday() {
        return getBirthYear();
    }

    /**
     * Uses the year only; an age of 0 or less is reported as 1.
     */
    public int getAge(int birthYear) {
        int age = Calendar.getInstance().get(Calendar.YEAR) - birthYear;
        return age <= 0 ? 1 : age;
    }

    /**
     * Metric is stored as 0, anything else as British (1); the goals are then converted to the
     * unit. Like the visitor's, this neither marks the profile changed nor pushes it.
     */
    public void setUnit(UnitSystem unit) {
        editor.putInt("unit", unit == UnitSystem.metric ? 0 : 1).commit();
        GoalsSetActivity.convertGoalsForUnit(appContext);
    }

    public void setUnitSystem(UnitSystem unit) {
        setUnit(unit);
    }

    public int getUnitValue() {
        // 0, metric; 1, British; -1, N/A
        return prefs.getInt("unit", 0);
    }

    public UnitSystem getUnitSystem() {
        int unit = getUnitValue();
        if (unit == 0) {
            return UnitSystem.metric;
        } else if (unit == 1) {
            return UnitSystem.british;
        } else if (unit == -1) {
            return UnitSystem.NA;
        }
        return null;
    }

    public UnitSystem getUnit() {
        return getUnitSystem();
    }

    /**
     * Marks the profile as changed locally (to be uploaded).
     */
    public void setProfileChanged(boolean changed) {
        Logger.log(TAG, "setDirty:" + changed);
        editor.putBoolean("profile_dirty", changed).commit();
    }

    public long getProfileMtime() {
        return prefs.getLong("_mtime", 0L);
    }

    public void setProfileMtime(long millis) {
        editor.putLong("_mtime", millis).commit();
    }

    /**
     * The avatar: a file id of the cloud file store, or an http URL.
     */
    public String getIconId() {
        return prefs.getString("icon_id", "");
    }

    public void setIconId(String iconId) {
        editor.putString("icon_id", iconId).commit();
    }

    public void setAvatarUrl(String url) {
        setIconId(url);
    }

    public void setAvatarSaved(boolean saved) {
        editor.putBoolean("avatar_saved", saved).commit();
    }

    public String getProfile() {
        return getIconId();
    }

    public String getAvatar() {
        return getIconId();
    }

    public String getPictureFid() {
        return getIconId();
    }

    /**
     * Whether the user's watch settings ("personal config") go to the cloud when changed.
     */
    public boolean isCloudSyncEnabled() {
        return prefs.getBoolean("personal_config_sync", true);
    }

    public boolean isSyncEnabled() {
        return isCloudSyncEnabled();
    }

    public boolean isPersonalConfigSyncEnabled() {
        return isCloudSyncEnabled();
    }

    /**
     * Marks the watch settings as changed since the last upload.
     */
    public void setConfigChanged(boolean changed) {
        editor.putBoolean("personal_config_dirty", changed).commit();
    }

    public boolean isCloudSyncPending() {
        return prefs.getBoolean("personal_config_dirty", false);
    }

    public void setSyncTimestamp(long time) {
        editor.putLong("sync_timestamp", time).commit();
    }

    public void clear() {
        editor.clear().commit();
    }
}
