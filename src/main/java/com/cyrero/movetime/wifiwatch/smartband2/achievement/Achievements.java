/*
 * Defines the badge catalogue as an enum, where each constant carries a numeric code. Switch
 * methods give each badge its code text, big and small image drawables, progress bar drawable,
 * name and detail strings, and target count. Real badges have codes 31 to 43 and ACH_NONE has 0.
 * getCodeText returns the same number as text so it can serve as a selection argument, as
 * AchievementUtil uses it. Every resource lookup and getTargetCount return 0 for ACH_NONE, meaning
 * there is no resource or target.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import com.cyrero.movetime.wifiwatch.R;

public class Achievements {
	/**
	 * Constants are declared in code order, 0 and then 31 to 43, so ordinal() plus 30 equals
	 * getCode() for every badge after ACH_NONE. The lookups below switch on the constant rather
	 * than on either number.
	 */
	public static enum Achievement {
		ACH_NONE(0),
		// Stay fit for 1 day
	    DAY_1(31),
	    // Stay fit for 7 days
	    DAY_7(32),
	    // Stay fit for 30 days
	    DAY_30(33),
	    // Stay fit for 90 days
	    DAY_90(34),
	    // Stay fit for 180 days
	    DAY_180(35),
	    // Stay fit for 365 days
	    DAY_365(36),
	    // 10 minutes of workout
	    WORKOUT_10MIN(37),
	    // 45 minutes of workout
	    WORKOUT_45MIN(38),
	    // 90 minutes of workout
	    WORKOUT_90MIN(39),
	    // Share to social network 30 times
	    OTHERS_SOCIAL_SHARE_30_TIMES(40),
	    // Post comments 50 times
	    OTHERS_POST_COMMENTS_50_TIMES(41),
	    // Change watch face 40 times
	    OTHERS_WATCH_FACE_CHANGE_40_TIMES(42),
	    /**
	     * This is a one-time badge: getTargetCount gives 1, as it does for DAY_1 and the three
	     * workout badges.
	     */
	    OTHERS_FALL_IN_LOVE(43);
		
		/**
		 * Numeric badge id, which getCodeText renders as the same number in text.
		 */
		private int code;
		private Achievement(int code) {
			this.code = code;
		}
		public int getCode() {
			return this.code;
		}
		/**
		 * Returns the code as decimal text, for example "33" for DAY_30. ACH_NONE and the default
		 * branch give an empty string rather than "0".
		 */
		public String getCodeText(){
			String text;
			switch (this) {
			case ACH_NONE:
				text = "";
				break;
			case DAY_1:
				text = "31";
				break;
			case DAY_7:
				text = "32";
				break;
			case DAY_30:
				text = "33";
				break;
			case DAY_90:
				text = "34";
				break;
			case DAY_180:
				text = "35";
				break;
			case DAY_365:
				text = "36";
				break;
			case WORKOUT_10MIN:
				text = "37";
				break;
			case WORKOUT_45MIN:
				text = "38";
				break;
			case WORKOUT_90MIN:
				text = "39";
				break;
			case OTHERS_SOCIAL_SHARE_30_TIMES:
				text = "40";
				break;
			case OTHERS_POST_COMMENTS_50_TIMES:
				text = "41";
				break;
			case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
				text = "42";
				break;
			case OTHERS_FALL_IN_LOVE:
				text = "43";
				break;
			default:
				text = "";
				break;
			}
			return text;
		}
		/**
		 * Drawable id for the large badge image, where 0 means no image. Each switch in this enum
		 * lists every constant, so the default branch is reached by none of them today and only
		 * keeps ret definitely assigned.
		 */
		public int getBigImageRes(){
			int ret;
			switch (this) {
			case ACH_NONE:
				ret = 0;
				break;
				case DAY_1:
					ret = R.drawable.big_perfect_day;
					break;
				case DAY_7:
					ret = R.drawable.big_perfect_week;
					break;
				case DAY_30:
					ret = R.drawable.big_human_machine;
					break;
				case DAY_90:
					ret = R.drawable.big_top_athlete;
					break;
				case DAY_180:
					ret = R.drawable.big_the_terminator;
					break;
				case DAY_365:
					ret = R.drawable.big_perpetuum_mobile;
					break;
				case WORKOUT_10MIN:
					ret = R.drawable.big_new_resolution;
					break;
				case WORKOUT_45MIN:
					ret = R.drawable.big_gym_ra;
					break;
				case WORKOUT_90MIN:
					ret = R.drawable.big_pushing_boundaries;
					break;
				case OTHERS_SOCIAL_SHARE_30_TIMES:
					ret = R.drawable.big_ido;
					break;
				case OTHERS_POST_COMMENTS_50_TIMES:
					ret = R.drawable.big_queen;
					break;
				case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
					ret = R.drawable.big_fashionista;
					break;
				case OTHERS_FALL_IN_LOVE:
					ret = R.drawable.big_are_you_in_love;
					break;
				default:
					ret = 0;
					break;
			}
			return ret;
		}
		/**
		 * Small counterpart of getBigImageRes, keyed by the same constants, with 0 for ACH_NONE.
		 */
		public int getSmallImageRes(){
			int ret;
			switch (this) {
			case ACH_NONE:
				ret = 0;
				break;
				case DAY_1:
					ret = R.drawable.small_perfect_day;
					break;
				case DAY_7:
					ret = R.drawable.small_perfect_week;
					break;
				case DAY_30:
					ret = R.drawable.small_human_machine;
					break;
				case DAY_90:
					ret = R.drawable.small_top_athlete;
					break;
				case DAY_180:
					ret = R.drawable.small_the_terminator;
					break;
				case DAY_365:
					ret = R.drawable.small_perpetuum_mobile;
					break;
				case WORKOUT_10MIN:
					ret = R.drawable.small_new_resolution;
					break;
				case WORKOUT_45MIN:
					ret = R.drawable.small_gym_ra;
					break;
				case WORKOUT_90MIN:
					ret = R.drawable.small_pushing_boundaries;
					break;
				case OTHERS_SOCIAL_SHARE_30_TIMES:
					ret = R.drawable.small_ido;
					break;
				case OTHERS_POST_COMMENTS_50_TIMES:
					ret = R.drawable.small_queen;
					break;
				case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
					ret = R.drawable.small_fashionista;
					break;
				case OTHERS_FALL_IN_LOVE:
					ret = R.drawable.small_are_you_in_love;
					break;
				default:
					ret = 0;
					break;
			}
			return ret;
		}
		/**
		 * Progress bar drawables are numbered myach01 to myach13 in declaration order, so DAY_1
		 * maps to 01 and OTHERS_FALL_IN_LOVE maps to 13.
		 */
		public int getProgressBarRes(){
			int ret;
			switch (this) {
				case ACH_NONE:
					ret = 0;
					break;
				case DAY_1:
					ret = R.drawable.myach01_progressbar;
					break;
				case DAY_7:
					ret = R.drawable.myach02_progressbar;
					break;
				case DAY_30:
					ret = R.drawable.myach03_progressbar;
					break;
				case DAY_90:
					ret = R.drawable.myach04_progressbar;
					break;
				case DAY_180:
					ret = R.drawable.myach05_progressbar;
					break;
				case DAY_365:
					ret = R.drawable.myach06_progressbar;
					break;
				case WORKOUT_10MIN:
					ret = R.drawable.myach07_progressbar;
					break;
				case WORKOUT_45MIN:
					ret = R.drawable.myach08_progressbar;
					break;
				case WORKOUT_90MIN:
					ret = R.drawable.myach09_progressbar;
					break;
				case OTHERS_SOCIAL_SHARE_30_TIMES:
					ret = R.drawable.myach10_progressbar;
					break;
				case OTHERS_POST_COMMENTS_50_TIMES:
					ret = R.drawable.myach11_progressbar;
					break;
				case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
					ret = R.drawable.myach12_progressbar;
					break;
				case OTHERS_FALL_IN_LOVE:
					ret = R.drawable.myach13_progressbar;
					break;
				default:
					ret = 0;
					break;
			 }
			return ret;
		}
		
		/**
		 * String resource id of the badge title. Android has no resource with id 0, so callers
		 * must handle ACH_NONE before looking the text up.
		 */
		public int getNameRes(){
			int nResID;
			switch (this) {
			case ACH_NONE:
				nResID = 0;
				break;
			case DAY_1:
				nResID = R.string.ahieve_day1_name;
				break;
			case DAY_7:
				nResID = R.string.ahieve_day7_name;
				break;
			case DAY_30:
				nResID = R.string.ahieve_day30_name;
				break;
			case DAY_90:
				nResID = R.string.ahieve_day90_name;
				break;
			case DAY_180:
				nResID = R.string.ahieve_day180_name;
				break;
			case DAY_365:
				nResID = R.string.ahieve_day365_name;
				break;
			case WORKOUT_10MIN:
				nResID = R.string.ahieve_workout_10min_name;
				break;
			case WORKOUT_45MIN:
				nResID = R.string.ahieve_workout_45min_name;
				break;
			case WORKOUT_90MIN:
				nResID = R.string.ahieve_workout_90min_name;
				break;
			case OTHERS_SOCIAL_SHARE_30_TIMES:
				nResID = R.string.ahieve_social_share_30_times_name;
				break;
			case OTHERS_POST_COMMENTS_50_TIMES:
				nResID = R.string.ahieve_post_comments_50_times_name;
				break;
			case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
				nResID = R.string.ahieve_watch_face_change_40_times_name;
				break;
			case OTHERS_FALL_IN_LOVE:
				nResID = R.string.ahieve_fall_in_love_name;
				break;
			default:
				nResID = 0;
				break;
			}
			return nResID;
		}
		
		/**
		 * Id of the longer description string, paired constant by constant with getNameRes and
		 * returning 0 in the same case.
		 */
		public int getDetailRes(){
			int nResID;
			switch (this) {
			case ACH_NONE:
				nResID = 0;
				break;
			case DAY_1:
				nResID = R.string.ahieve_day1_detail;
				break;
			case DAY_7:
				nResID = R.string.ahieve_day7_detail;
				break;
			case DAY_30:
				nResID = R.string.ahieve_day30_detail;
				break;
			case DAY_90:
				nResID = R.string.ahieve_day90_detail;
				break;
			case DAY_180:
				nResID = R.string.ahieve_day180_detail;
				break;
			case DAY_365:
				nResID = R.string.ahieve_day365_detail;
				break;
			case WORKOUT_10MIN:
				nResID = R.string.ahieve_workout_10min_detail;
				break;
			case WORKOUT_45MIN:
				nResID = R.string.ahieve_workout_45min_detail;
				break;
			case WORKOUT_90MIN:
				nResID = R.string.ahieve_workout_90min_detail;
				break;
			case OTHERS_SOCIAL_SHARE_30_TIMES:
				nResID = R.string.ahieve_social_share_30_times_detail;
				break;
			case OTHERS_POST_COMMENTS_50_TIMES:
				nResID = R.string.ahieve_post_comments_50_times_detail;
				break;
			case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
				nResID = R.string.ahieve_watch_face_change_40_times_detail;
				break;
			case OTHERS_FALL_IN_LOVE:
				nResID = R.string.ahieve_fall_in_love_detail;
				break;
			default:
				nResID = 0;
				break;
			}
			return nResID;
		}
		
		/**
		 * Number of units needed to earn the badge. That is days for the DAY_ constants (DAY_90
		 * needs 90), shares, comments or watch face changes for the three counted OTHERS badges,
		 * and 1 for single-event badges. ACH_NONE has no case of its own, so it reaches default
		 * and gets 0.
		 */
		public int getTargetCount(){
			int nRet;
			switch (this) {
				case DAY_1:
					nRet = 1;
					break;
				case DAY_7:
					nRet = 7;
					break;
				case DAY_30:
					nRet = 30;
					break;
				case DAY_90:
					nRet = 90;
					break;
				case DAY_180:
					nRet = 180;
					break;
				case DAY_365:
					nRet = 365;
					break;
				case WORKOUT_10MIN:
					nRet = 1;
					break;
				case WORKOUT_45MIN:
					nRet = 1;
					break;
				case WORKOUT_90MIN:
					nRet = 1;
					break;
				case OTHERS_SOCIAL_SHARE_30_TIMES:
					nRet = 30;
					break;
				case OTHERS_POST_COMMENTS_50_TIMES:
					nRet = 50;
					break;
				case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
					nRet = 40;
					break;
				case OTHERS_FALL_IN_LOVE:
					nRet = 1;
					break;
				default:
					nRet = 0;
					break;
			}
			return nRet;
		}

	}
}
