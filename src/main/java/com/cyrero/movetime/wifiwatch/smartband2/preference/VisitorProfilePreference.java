/*
 * Stores a visitor's profile (gender, name, height, weight, birth date and unit) in a preferences
 * file named after the device serial. Its getters supply defaults when a field is unset.
 * Single-field setters write the value, stamp "_mtime" in seconds, mark the profile dirty and call
 * notifyProfileChanged, which hands off to SettingsSyncManager.syncPersonalInfo. setUnit instead
 * triggers the goal conversion. saveProfile writes a whole UserProfile at once but skips the write
 * when nothing differs from what the getters report. Either way it raises four profile flags in
 * SyncPreferences. Height and weight defaults depend on the stored gender value.
 */
package com.cyrero.movetime.wifiwatch.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.model.Gender;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.model.UserProfile;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.GoalsSetActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.Calendar;

public final class VisitorProfilePreference {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Used for SyncPreferences, the personal-info sync and the goal conversion, whatever context
	 * reached the constructor.
	 */
	private Context appContext = WifiWatchApp.getApplication().getApplicationContext();

	private VisitorProfilePreference(Context context) {
		String uuid = Tracker.getDeviceSerial();
		prefs = new NamedPreferences(context, "basic_visitor__info_" + uuid);
		editor = prefs.edit();
	}

	/**
	 * The context argument is ignored, and a new instance is built on every call.
	 */
	public static synchronized VisitorProfilePreference getInstance(Context context) {
		return new VisitorProfilePreference(WifiWatchApp.getApplication()
				.getApplicationContext());
	}
	
	// when save profile to preference, need check the data value which already saved.
	public boolean saveProfile(UserProfile profile) {
	    // Old values come through the getters, so unset fields compare as their defaults. Weight
	    // is the exception: it is read raw with a default of 0.0f.
	    Gender userSexOldInPreference = this.getGender();
	    int userHeightOldInPreference = this.getHeightCm();
	    float userWeightOldInPreference = prefs.getFloat("float_weight_kg", 0.0f);
	    int userBirthYearOldInPreference = this.getBirthYear();
	    int userBirthMonthOldInPreference = this.getBirthMonth();
	    int userBirthDayOldInPreference = this.getBirthDay();
        int userUnitOldInPreference = this.getUnit();
	    
	    // Example: on an empty file, a profile of male, 170 cm, 0.0 kg, birth year 1985, month 2,
	    // day 12 and unit 0 matches every default. Nothing is written and no change is notified,
	    // yet the four flags are still raised.
	    if(profile.gender == userSexOldInPreference && 
	       profile.height == userHeightOldInPreference && 
	       profile.weight == userWeightOldInPreference &&
	       profile.birthYear == userBirthYearOldInPreference &&
	       profile.birthMonth == userBirthMonthOldInPreference &&
	       profile.birthDay == userBirthDayOldInPreference &&
	       profile.unit == userUnitOldInPreference) {
	        SyncPreferences.getInstance(appContext).setProfileGenderFlag(true);
	        SyncPreferences.getInstance(appContext).setProfileAgeFlag(true);
	        SyncPreferences.getInstance(appContext).setProfileHeightFlag(true);
	        SyncPreferences.getInstance(appContext).setProfileWeightFlag(true);
	        return true;
	    }
	    // Only male and female update the stored gender, so NA or null keeps the previous value,
	    // whereas setGender stores NA as -1.
	    if(profile.gender == Gender.female){
	    	// 0, male; 1, female
            editor.putInt("gender", 1);
        } else if(profile.gender == Gender.male){
        	editor.putInt("gender", 0);
        }
        editor.putInt("height_cm", profile.height);
        editor.putFloat("float_weight_kg", profile.weight);
        editor.putInt("birth_year", profile.birthYear);
        editor.putInt("birth_month", profile.birthMonth);
        editor.putInt("birth_day", profile.birthDay);
        editor.putInt("unit", profile.unit);

        // The modification time comes from the profile rather than the clock, and this path does
        // not mark the profile dirty.
        editor.putLong("_mtime", profile.updateTime);

        // All staged values go out in this single commit, and the change notification follows it.
        editor.commit();
        
        this.notifyProfileChanged();
        
        SyncPreferences.getInstance(appContext).setProfileGenderFlag(true);
        SyncPreferences.getInstance(appContext).setProfileAgeFlag(true);
        SyncPreferences.getInstance(appContext).setProfileHeightFlag(true);
        SyncPreferences.getInstance(appContext).setProfileWeightFlag(true);
	    
		return true;
	}

	public void setGender(Gender gender) {
		// NA is stored as -1; any other value than male is stored as 1.
		if (gender == Gender.male) {
			// 0, male; 1, female; -1, N/A
			editor.putInt("gender", 0).commit();
		} else if (gender == Gender.NA) {
			editor.putInt("gender", -1).commit();
		} else {
			editor.putInt("gender", 1).commit();
		}
		// The gender was already committed above; this second commit adds the timestamp in seconds
		// since the epoch.
		editor.putLong("_mtime", System.currentTimeMillis() / 1000);
		editor.commit();
		this.setDirty(true);
		this.notifyProfileChanged();
	}

	public Gender getGender() {
		// An unset gender reads as 0 and so reports male. Any stored value other than 0, 1 or -1
		// yields null.
		int genderValue = prefs.getInt("gender", 0);
		Logger.log("ProfileVisitorPreference", "get visitor gender value:"
				+ genderValue);
		Gender gender = null;
		if (genderValue == 0) {
			gender = Gender.male;
		} else if (genderValue == 1) {
			gender = Gender.female;
		} else if (genderValue == -1) {
			gender = Gender.NA;
		}
		return gender;
	}
	
	public void setName(String name){
		editor.putString("name", name).commit();
		editor.putLong("_mtime", System.currentTimeMillis() / 1000);
		editor.commit();
	
		this.setDirty(true);
		this.notifyProfileChanged();
	}
	public String getName(String defaultName){
		return prefs.getString("name", defaultName);
	}


    public void setHeightCm(int cm) {
        editor.putInt("height_cm", cm).commit();
        editor.putLong("_mtime", System.currentTimeMillis() / 1000);
        // isSuc holds the result of this second commit, which writes only the timestamp after the
        // height was committed above. The profile is marked dirty and notified only when it
        // succeeds.
        boolean isSuc = editor.commit();

        if (isSuc) {
            Logger.log("ProfileVisitorPreference",
                    "save visitor height to preference success");
            this.setDirty(true);
            this.notifyProfileChanged();
        } else {
            Logger.log("ProfileVisitorPreference",
                    "save visitor height to preference failure");
        }
    }

    public int getHeightCm() {
        int height;
        // The default height follows the raw gender value: 0 or unset gives 170, while female (1)
        // and NA (-1) both give 160.
        int gender = prefs.getInt("gender", 0);
        if (gender == 0) {
            height = prefs.getInt("height_cm", 170);
        } else {
            height = prefs.getInt("height_cm", 160);
        }
        Logger.log("ProfileVisitorPreference", "get height:" + height);
        return height;
    }

    public void setWeightKg(float kg) {
        editor.putFloat("float_weight_kg", kg).commit();

        editor.putLong("_mtime", System.currentTimeMillis() / 1000);
        boolean isSuc = editor.commit();

        if (isSuc) {
            Logger.log("ProfileVisitorPreference",
                    "save visitor weight to preference success");
            this.setDirty(true);
            this.notifyProfileChanged();
        } else {
            Logger.log("ProfileVisitorPreference",
                    "save visitor weight to preference failure");
        }
	}

    public int getRoundedWeight() {
        float weight;
        int gender = prefs.getInt("gender", 0);
        if (gender == 0) {
            weight = prefs.getFloat("float_weight_kg", 70.0f);
        } else {
            weight = prefs.getFloat("float_weight_kg", 50.0f);
        }
        // Math.round rounds half up, so 62.5 becomes 63 and 62.4 becomes 62.
        int roundedWeight = Math.round(weight);
        Logger.log("ProfileVisitorPreference", "get weight:" + roundedWeight);
        return roundedWeight;
	}

    public float getWeightKg() {
		float weightVisitor;
        int gender = prefs.getInt("gender", 0);
		if (gender == 0) {
            weightVisitor = prefs.getFloat("float_weight_kg", 70.0f);
		} else {
            weightVisitor = prefs.getFloat("float_weight_kg", 50.0f);
		}
		return weightVisitor;
	}
	
	/**
	 * Year, month and day are stored as passed, with no range check, and go out with the timestamp
	 * in one commit.
	 */
	public void setBirthDate(int year, int month, int day) {
		editor.putInt("birth_year", year);
		editor.putInt("birth_month", month);
		editor.putInt("birth_day", day);

		editor.putLong("_mtime", System.currentTimeMillis() / 1000);
		boolean isSuc = editor.commit();

		if (isSuc) {
			Logger.log("ProfileVisitorPreference",
					"save visitor birth to preference success");
			this.setDirty(true);
			this.notifyProfileChanged();
		} else {
			Logger.log("ProfileVisitorPreference",
					"save visitor birth to preference failure");
		}
	}

	public int getBirthYear() {
		// An unset birth date defaults to year 1985, month 2 and day 12 across these three
		// getters.
		return prefs.getInt("birth_year", 1985);
	}
	
	public int getBirthMonth() {
		return prefs.getInt("birth_month", 2);
	}
	
	public int getBirthDay() {
		return prefs.getInt("birth_day", 12);
	}
	
	public int getAge(int brithYear) {
	    Calendar c = Calendar.getInstance();
	    int yearNow = c.get(Calendar.YEAR);
        // Age counts calendar years only and ignores month and day. A birth year equal to or later
        // than the current year is reported as 1.
        int age = yearNow - brithYear;
        if (age <= 0) {
            age = 1;
        }
        return age;
	}
	
	// Marks the profile as modified locally.
	public void setDirty(boolean dirty) {
		Logger.log("ProfileVisitorPreference", "setDirty:" + dirty);
		// Committed on its own right away; saveProfile never calls this.
		editor.putBoolean("profile_dirty", dirty).commit();
	}
	
    public void setUnit(UnitSystem unit) {
        // 0, metric; 1, British
        if (unit == UnitSystem.metric) {
            editor.putInt("unit", 0).commit();
        } else {
            // Every value other than metric is stored as 1, NA included. Unlike the other setters,
            // this one neither stamps "_mtime" nor marks the profile dirty nor notifies.
            editor.putInt("unit", 1).commit();
        }
        // Runs only after the unit has been committed, passing the application context to the
        // goals screen's conversion.
        GoalsSetActivity.convertGoalsForUnit(appContext);
    }
    
    public int getUnit() {
    	// 0, metric; 1, British; -1, N/A
    	int unit = prefs.getInt("unit", 0);
    	Logger.log("ProfileVisitorPreference", "get unit :" + unit);
    	return unit;
    }
	
	public UnitSystem getUnitSystem() {
		// 0, metric; 1, British; -1, N/A
		int unit = prefs.getInt("unit", 0);
		Logger.log("ProfileVisitorPreference", 
				"visitor get unit value:" + unit);
		UnitSystem unitRet = null;
		if (unit == 0) {
			unitRet = UnitSystem.metric;
		} else if (unit == 1) {
			unitRet = UnitSystem.british;
		} else if (unit == -1) {
			unitRet = UnitSystem.NA;
		}
		return unitRet;
	}
    
    public void notifyProfileChanged() {
        if (getGender() == Gender.female) {
            
        }
        // Every profile change notification ends in this call, which passes the application
        // context to the personal-info sync.
        SettingsSyncManager.syncPersonalInfo(appContext);
    }
}
