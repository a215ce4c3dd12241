/*
 * Describes each kind of activity with a localized name, a unit label and chart colours, and turns
 * names, localized names and device byte codes back into constants. Each constant carries an
 * enabled flag, a sport flag and a numeric code; only WALK, RUN, CLIMBING, CLIMBING_WALK and
 * CLIMBING_RUN count as sport. Every constant is declared enabled, so the name lookups currently
 * skip none. The codes given to constants and the byte values read by fromCode are two separate
 * numberings.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.Context;
import android.graphics.Color;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;

/**
 * Activity types with their enabled flag, sport flag and code.
 */
public enum ActivityType {
    WALK(true,true,0),
    RUN(true,true,1),
    SIT(true,false,2),
    CYCLE(true,false,3),
    DRIVE(true,false,4),
    SWIM(true,false,5),
    STAND(true,false,6),
    CLIMB_UP(true,false,7),
    CLIMB_DOWN(true,false,8),
    IN_VEHICLE(true,false,9),
    ON_FOOT(true,false,10),
    TITLING(true,false,11),
    CLIMBING(true,true,12),
    CLIMBING_WALK(true,true,13),
    /**
     * Code 14 is skipped in the declared codes, so CLIMBING_RUN has 15.
     */
    CLIMBING_RUN(true,true,15),
    NOT_YET_DEFINED(true,false,99),
    UNKNOWN(true,false,100);

  /**
   * Both flags start as true but are always overwritten by the constructor.
   */
  boolean enabled = true;
  boolean countsAsSport = true;
  
  
  /**
   * Value returned by getCode; fromCode does not read this field and uses its own byte numbering.
   */
  private int code = 0;
  ActivityType(boolean enabled,boolean countsAsSport, int    code) {
    this.enabled  = enabled;
    this.code     = code;
    this.countsAsSport = countsAsSport;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isSport() {
    return countsAsSport;
  }

  /**
   * Only WALK, RUN, STAND, SIT, CYCLE and DRIVE have their own label; every other constant shares
   * the unknown label.
   */
  public int getNameResId() {
    switch (this) {
      case WALK:
        return R.string.string_recent_walking;
      case RUN:
        return R.string.string_recent_runing;
      case STAND:
      return R.string.string_action_name_stand;
      case SIT:
        return R.string.string_recent_sitting;
      case CYCLE:
        return R.string.string_action_name_cycle;
      case DRIVE:
        return  R.string.string_action_name_drive;
      default:
        return R.string.string_recent_unknown;
    }
  }
  
  /**
   * Matches the constant name exactly after upper-casing the input, so "walk" gives WALK; a null
   * state throws NullPointerException from toUpperCase, and no match returns null.
   */
  public static ActivityType fromName(String state) {
    for (ActivityType value : values()) {
      if (value.enabled && value.name().equals(state.toUpperCase())) {
        return value;
      }
    }
    return null;
  }

  /**
   * Matches either the constant name or its localized label, ignoring case; unlike fromName, no
   * match returns UNKNOWN instead of null.
   */
  public static ActivityType fromLocalizedName(Context context, String state) {
    for (ActivityType value : values()) {
      if (value.enabled && (value.name().equalsIgnoreCase(state) || context.getString(value.getNameResId())
        .equalsIgnoreCase(state))) {
        return value;
      }
    }
    return ActivityType.UNKNOWN;
  }

  /**
   * Byte numbering differs from getCode: byte 1 gives WALK, whose getCode is 0, and byte 2 gives
   * RUN. Bytes 13 to 16 all collapse to CLIMBING, and byte 12 and any unlisted value give UNKNOWN.
   */
  public static ActivityType fromCode(byte code) {
    switch (code) {
      case 1:
        return WALK;
      case 2:
        return RUN;
      case 3:
        return STAND;
      case 4:
        return SIT;
      case 5:
        return SWIM;
      case 6:
        return CYCLE;
      case 7:
        return CLIMB_UP;
      case 8:
        return CLIMB_DOWN;
      case 9:
        return IN_VEHICLE;
      case 10:
        return ON_FOOT;
      case 11:
        return TITLING;
      case 12:
        return UNKNOWN;
      case 13:
      case 14:
      case 15:
      case 16:
        return CLIMBING;
      case 17:
        return NOT_YET_DEFINED;
      default:
        return UNKNOWN;
    }
  }

  /**
   * Chooses a label resource by data type alone; data types 2 and 6 share one label, and anything
   * outside 1 to 6 returns 0, which is no resource.
   */
  public static int getUnitLabelResId(int dataType, UnitSystem unitSystem) {
    if (dataType == 2) {
      return R.string.string_unit_hour_time;
    } else if (dataType == 4) {
      return R.string.string_unit_calories_kcal;
    } else if(dataType == 3) {
      // Data type 3 is the only one whose label depends on the unit system.
      if(unitSystem == UnitSystem.british){
        return R.string.british_length_units;
      } else {
        return R.string.length_units;
      }
    } else if(dataType == 1) {
      return R.string.string_unit_duration_time_minutes;
    } else if(dataType == 6){
      return R.string.string_unit_hour_time;
    } else if (dataType == 5) {
      return R.string.steps;
    }
    return 0;
  }

  /**
   * Colour depends on both the constant and the data type; RUN, WALK and the three climbing types
   * have their own palettes, and the remaining constants use the default branch. A data type
   * outside 1 to 6 keeps opaque gray 96, 96, 96.
   */
  public int getColor(int dataType) {
    int color = Color.argb(255, 96, 96, 96);
    switch (this) {
      case RUN:
        if (dataType == 2) {
          color = Color.argb(255, 109, 222, 251);
        } else if (dataType == 4) {
          color = Color.argb(255, 247, 176, 176);
        } else if(dataType == 3) {
          color = Color.argb(255, 91, 220, 125);
        } else if(dataType == 1 || dataType == 6) {
          color = Color.argb(255, 255, 182, 88);
        } else if (dataType == 5) {
          color = Color.argb(255, 119, 226, 255);
        } else if (dataType == 6) {
          color = Color.argb(255, 38, 199, 237);
        }
        break;
      case WALK:
        if (dataType == 2) {
          color = Color.argb(255, 38, 126, 237);
        } else if (dataType == 4) {
          color = Color.argb(255, 238, 104, 108);
        } else if(dataType == 3) {
          color = Color.argb(255, 70, 189, 101);
        } else if(dataType == 1 || dataType == 6) {
          color = Color.argb(255, 248, 151, 26);
        } else if (dataType == 5) {
          color = Color.argb(255, 35, 187, 232);
        } else if (dataType == 6) {
          color = Color.argb(255, 38, 199, 237);
        }
        break;
      case CLIMBING:
      case CLIMBING_WALK:
      case CLIMBING_RUN:
        if (dataType == 2) {
          color = Color.argb(255, 38, 126, 237);
        } else if (dataType == 4) {
          color = Color.argb(255, 252, 213, 206);
        } else if(dataType == 3) {
          color = Color.argb(255, 132, 236, 160);
        } else if(dataType == 1 || dataType == 6) {
          color = Color.argb(255, 252, 207, 149);
        } else if (dataType == 5) {
          color = Color.argb(255, 170, 231, 248);
        } else if (dataType == 6) {
          color = Color.argb(255, 38, 199, 237);
        }
        break;
      default:
        if (dataType == 2) {
          color = Color.argb(255, 38, 126, 237);
        } else if (dataType == 4) {
          color = Color.argb(255, 238, 104, 108);
        } else if(dataType == 3) {
          color = Color.argb(255, 138, 189, 70);
        } else if(dataType == 1 || dataType == 6) {
          color = Color.argb(255, 248, 94, 26);
        } else if (dataType == 5) {
          color = Color.argb(255, 35, 187, 232);
        } else if (dataType == 6) {
          color = Color.argb(255, 38, 199, 237);
        }
        break;

    }
    return color;
  }

/**
 * Returns the declared code, for example 1 for RUN, not the byte that fromCode maps to RUN (2).
 */
public int getCode() {
	return code;
}
  
}
