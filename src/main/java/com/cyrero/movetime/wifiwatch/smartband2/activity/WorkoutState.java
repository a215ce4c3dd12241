/*
 * Maps workout state bytes to enum constants and turns each reported time offset into a save time.
 * Every constant carries mutable beginTimeStamp and saveTime fields, and two static counters hold
 * accumulated pause time, so the constants act as shared process-wide state. computeSaveTime reads
 * other constants' fields to decide whether a suspend, resume or lap belongs to the current
 * workout. It does this by comparing their beginTimeStamp with WORKOUT_BEGINNING's. load restores
 * all of this from SharedPreferences and save writes it back, so load has to run first for values
 * from an earlier process to count.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Workout state definition 
 */
public enum WorkoutState {
    WORKOUT_NONE(0x00),
    WORKOUT_BEGINNING(0x01),
    WORKOUT_CONTINUE(0x02),
    WORKOUT_SUSPEND(0x03),
    WORKOUT_RESUME(0x04),
    WORKOUT_LAP(0x05),
    WORKOUT_FINISHED(0x06),
    
    // workout type
    WORKOUT_BEGINNING_RUN(0x07),
    WORKOUT_BEGINNING_WALK(0x08),
    WORKOUT_BEGINNING_CLIMB(0x09);
    
    private final int code;
    
    private static AtomicLong pausedTimeStore = new AtomicLong(); // pause time (milliseconds) of the current workout
    private static AtomicLong newPausedTimeStore = new AtomicLong(); // pause time (milliseconds) since the last lap
    
    // refer to java doc of computeSaveTime() for more info
    private long beginTimeStamp;
    private long saveTime;
	
    private WorkoutState(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
    
   /**
    * Load members from SharedPreference
    */
   public static void load(Context context){
	   // A null context leaves the in-memory values as they are.
	   if (context == null) {
		   return;
	   }
	   // Uses one preferences file named after this class; missing keys read as 0.
	   SharedPreferences sharedPreferences = context.getSharedPreferences(WorkoutState.class.getName() , Context.MODE_PRIVATE);
       pausedTimeStore.set(sharedPreferences.getLong("pausedTime", 0));
       newPausedTimeStore.set(sharedPreferences.getLong("newPausedTime", 0));

    	for (WorkoutState item : values()) {
			// Keys are each constant's name plus a suffix, so renaming a constant loses its stored
			// times.
			item.beginTimeStamp = sharedPreferences.getLong(item.name() +"_beginTimeStamp" , 0);
			item.saveTime = sharedPreferences.getLong(item.name() +"_saveTime" , 0);
    	}
   }
   
   /**
    * Save members into SharedPreference
    */
   public static void save(Context context){
	   if (context == null) {
		   return;
	   }
	   SharedPreferences sharedPreferences = context.getSharedPreferences(WorkoutState.class.getName() , Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = sharedPreferences.edit();
	   editor.putLong("pausedTime", pausedTimeStore.get());
	   editor.putLong("newPausedTime", newPausedTimeStore.get());
	   
		for(WorkoutState item : values()){
			editor.putLong(item.name()+"_beginTimeStamp",item.beginTimeStamp);
			editor.putLong(item.name()+"_saveTime",item.saveTime);
		}
		// commit writes synchronously, blocking the calling thread until the values are stored.
		editor.commit();
   }
   
    /**
     * Reads the shared static counter, so every constant returns the same value.
     */
    public long getPausedTime() {
        return pausedTimeStore.get();
    }
    
    public long getNewPausedTime() {
        return newPausedTimeStore.get();
    }
    
    public long getBeginTimeStamp() {
    	return beginTimeStamp;
    }
	
    /**
     * Compute save time for workout. 
     * For the WORKOUT_BEGINNING states, beginTimeStamp = saveTime = seconds * 1000 + nowTimeStamp,
     * and the stored pause times are reset.
     * For WORKOUT_SUSPEND and WORKOUT_LAP, a value of seconds below one day is added to the
     * save time of the beginning (or of the last lap) together with the pause time;
     * otherwise saveTime = seconds * 1000 + nowTimeStamp.
     * For the other states, saveTime = seconds * 1000 + nowTimeStamp.
     * beginTimeStamp is set to the beginning of the current workout, or 0 if the save time lies before it.
     *
     * @return the computed save time
     */
    public long computeSaveTime(long seconds,long nowTimeStamp) {
    	switch (this) {
    	case WORKOUT_BEGINNING:
    	case WORKOUT_BEGINNING_RUN:
    	case WORKOUT_BEGINNING_WALK:
    	case WORKOUT_BEGINNING_CLIMB:
    		// Each beginning variant also writes WORKOUT_BEGINNING's fields, because the other
    		// cases compare only against WORKOUT_BEGINNING.
    		beginTimeStamp = seconds*1000 + nowTimeStamp;
    		WORKOUT_BEGINNING.saveTime = beginTimeStamp;
    		WORKOUT_BEGINNING.beginTimeStamp = beginTimeStamp;
    		saveTime = beginTimeStamp;
    		pausedTimeStore.set(0);
    		newPausedTimeStore.set(0);
    		break;
    	case WORKOUT_NONE:
    	case WORKOUT_FINISHED:
    	case WORKOUT_CONTINUE:
    		saveTime = seconds*1000 + nowTimeStamp;
    		break;
    	case WORKOUT_LAP:
    		// seconds is compared with 86,400,000, the number of milliseconds in a day.
    		if (seconds < 24*60*60*1000) {
    			boolean bLapInThisWorkOut; 
    			// The previous lap belongs to this workout when the final step below stamped it
    			// with the current begin time.
    			bLapInThisWorkOut = (WORKOUT_LAP.beginTimeStamp == WORKOUT_BEGINNING.beginTimeStamp);
    			boolean bResumeInThisWorkOut;
    			// A resume counts only if it belongs to this workout and came at or after the last
    			// lap, so pauses from before that lap are not added twice.
    			bResumeInThisWorkOut = (WORKOUT_RESUME.beginTimeStamp == WORKOUT_BEGINNING.beginTimeStamp) && (WORKOUT_RESUME.saveTime >= WORKOUT_LAP.saveTime);

    			if (bLapInThisWorkOut && bResumeInThisWorkOut) {
        			// For example, a last lap saved at 1,050,000 with seconds 3,000 and 400 of
        			// pause since that lap gives 1,053,400.
        			saveTime = WORKOUT_LAP.saveTime + seconds + newPausedTimeStore.get(); 
    			} else if (bLapInThisWorkOut){
            		saveTime = WORKOUT_LAP.saveTime + seconds;
    			} else if (bResumeInThisWorkOut) {
            		saveTime = WORKOUT_BEGINNING.saveTime + seconds + newPausedTimeStore.get();
    			} else {
            		saveTime = WORKOUT_BEGINNING.saveTime + seconds; 
    			}
    		}else{
    			saveTime = seconds*1000 + nowTimeStamp;
    		}
    		// After every lap, pause time is counted afresh toward the next lap.
    		newPausedTimeStore.set(0);
    		break;
    	case WORKOUT_RESUME:
    		saveTime = seconds*1000 + nowTimeStamp;
    		// The suspend belongs to this workout only if the final step set its stamp from the
    		// current beginning. In that case the pause length is added to both counters: resume
    		// at 1,040,000 minus suspend at 1,010,000 adds 30,000.
    		if (WORKOUT_SUSPEND.beginTimeStamp == WORKOUT_BEGINNING.beginTimeStamp) {
    			if (WORKOUT_SUSPEND.beginTimeStamp >= WORKOUT_BEGINNING.beginTimeStamp) {
    				long diff = (saveTime - WORKOUT_SUSPEND.saveTime);
    				pausedTimeStore.getAndAdd(diff);
    				newPausedTimeStore.getAndAdd(diff);
    			} 
    		}
    		WORKOUT_SUSPEND.beginTimeStamp = 0; // make sure next time WORKOUT_SUSPEND is not for this workout
    		break;
    	case WORKOUT_SUSPEND:
    		if (seconds < 24*60*60*1000) {
    			boolean bResumeInThisWorkOut;
    			bResumeInThisWorkOut = (WORKOUT_RESUME.beginTimeStamp == WORKOUT_BEGINNING.beginTimeStamp);
    			if (bResumeInThisWorkOut) {
    				// For example, a beginning saved at 1,000,000 with seconds 5,000 and 30,000
    				// paused gives 1,035,000.
    				saveTime = WORKOUT_BEGINNING.saveTime + seconds + pausedTimeStore.get();
    			} else {
    				saveTime = WORKOUT_BEGINNING.saveTime + seconds;
    			}
    		}else{
    			saveTime = seconds*1000 + nowTimeStamp;
    		}
    		break;
		default:
			break;    	
    	}
    	
    	// Stamps this constant with the current workout's begin time, or 0 when its save time is
    	// earlier; later calls use this stamp to tell whether it belongs to this workout.
    	// Beginning states always get the stamp, since their save time equals it.
    	if (saveTime >= WORKOUT_BEGINNING.beginTimeStamp) {
    		beginTimeStamp = WORKOUT_BEGINNING.beginTimeStamp;
    		return saveTime;
    	} else {
    		beginTimeStamp = 0;
    	}
    	return saveTime;
    }
    
    /**
     * Picks one of three layouts by workoutType. Type 0 uses codes 0x00-0x06 in order. Type 1 puts
     * the run, walk and climb beginnings at 0x01-0x03 and shifts the rest up. Any other type
     * matches each constant's own code except WORKOUT_BEGINNING. For example, 0x05 means
     * WORKOUT_LAP for type 0 and WORKOUT_SUSPEND for type 1.
     */
    public static WorkoutState fromCode(byte state,int workoutType){
    	if(workoutType==0){
    		switch (state) {
    		case 0x00: return WORKOUT_NONE;
    		case 0x01: return WORKOUT_BEGINNING;
    		case 0x02: return WORKOUT_CONTINUE;
    		case 0x03: return WORKOUT_SUSPEND;
    		case 0x04: return WORKOUT_RESUME;
    		case 0x05: return WORKOUT_LAP;
    		case 0x06: return WORKOUT_FINISHED;
    		default:
    			break;
    		}
    	}else if(workoutType==1){
    		switch (state) {
    		case 0x00: return WORKOUT_NONE;
    		case 0x01: return WORKOUT_BEGINNING_RUN;
    		case 0x02: return WORKOUT_BEGINNING_WALK;
    		case 0x03: return WORKOUT_BEGINNING_CLIMB;
    		case 0x04: return WORKOUT_CONTINUE;
    		case 0x05: return WORKOUT_SUSPEND;
    		case 0x06: return WORKOUT_RESUME;
    		case 0x07: return WORKOUT_LAP;
    		case 0x08: return WORKOUT_FINISHED;
    		default:
    			break;
    		}
    	}else{
    		switch (state) {
    		case 0x00: return WORKOUT_NONE;
    		case 0x02: return WORKOUT_CONTINUE;
    		case 0x03: return WORKOUT_SUSPEND;
    		case 0x04: return WORKOUT_RESUME;
    		case 0x05: return WORKOUT_LAP;
    		case 0x06: return WORKOUT_FINISHED;
    		case 0x07: return WORKOUT_BEGINNING_RUN;
    		case 0x08: return WORKOUT_BEGINNING_WALK;
    		case 0x09: return WORKOUT_BEGINNING_CLIMB;
    		default:
    			break;
    		}
    	}
    	
    	
        // A byte not listed for the chosen layout gives null.
        return null;
    }

}
