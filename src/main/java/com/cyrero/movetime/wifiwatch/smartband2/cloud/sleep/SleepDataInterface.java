/*
 * Static helpers that turn sleep queries, inserts and deletes into calls on CloudSleepDetail,
 * building the where clause, its positional arguments and the sort order from a CloudSleepDuration
 * or from explicit bounds. Every method except selectLastSleepDuration is static synchronized, so
 * those calls share the class lock and run one at a time. A null resolver or duration gives null
 * for queries and 0 for writes without reaching the provider.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud.sleep;

import android.content.ContentResolver;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.List;

public class SleepDataInterface {

	/**
	 * Selects details whose start timestamp lies in the half-open range [start, end), oldest
	 * first. For a duration from 1000 to 2000, a detail at 1000 is included and one at 2000 is
	 * not.
	 */
	public static synchronized List<CloudSleepDetail> selectSleepDetailsByTimestamp(ContentResolver resolver,
			CloudSleepDuration querySleepDuration) {
		if (resolver == null || querySleepDuration == null) {
			return null;
		}

		List<CloudSleepDetail> sleepDetails = null;
		long startTime = querySleepDuration.getStartTime();
		long endTime = querySleepDuration.getEndTime();

		Logger.log("SleepDataOprationInterface", "sleep selectSleepDetail startTime:" + startTime + ", endTime:" + endTime);
		// ?1 and ?2 are numbered placeholders bound in order from selectionArgs, so the array
		// order must stay start then end.
		String where = "(timestamp>=?1 AND timestamp<?2)";
		String[] selectionArgs = new String[] { String.valueOf(startTime), String.valueOf(endTime) };
		String sortOrder = "timestamp ASC";
		sleepDetails = CloudSleepDetail.query(resolver, where, selectionArgs, sortOrder);

		return sleepDetails;
	}
	
	/**
	 * Selects details that overlap the duration rather than start inside it: a detail must end at
	 * or after the start and begin before the end. With a range of 1000 to 2000, a detail from 900
	 * to 1100 matches here but not in selectSleepDetailsByTimestamp.
	 */
	public static synchronized List<CloudSleepDetail> selectSleepDetailsByEndTime(ContentResolver resolver,
			CloudSleepDuration querySleepDuration) {
		if (resolver == null || querySleepDuration == null) {
			return null;
		}

		List<CloudSleepDetail> sleepDetails = null;
		long startTime = querySleepDuration.getStartTime();
		long endTime = querySleepDuration.getEndTime();

		Logger.log("SleepDataOprationInterface", "sleep selectSleepDetail startTime:" + startTime + ", endTime:" + endTime);
		String where = "(time_end>=?1 AND timestamp<?2)";
		String[] selectionArgs = new String[] { String.valueOf(startTime), String.valueOf(endTime) };
		String sortOrder = "timestamp ASC";
		sleepDetails = CloudSleepDetail.query(resolver, where, selectionArgs, sortOrder);

		return sleepDetails;
	}

	public static synchronized long bulkInsertSleepDetails(ContentResolver resolver, List<CloudSleepDetail> sleepDetails) {
		Logger.log("SleepDataOprationInterface", "sleep bulkInsertSleepDetail");
		// Returns 0 without touching the provider for a null resolver, a null list or an empty
		// list.
		if (resolver == null || sleepDetails == null || sleepDetails.size() == 0) {
			return 0;
		}
		
		return CloudSleepDetail.insertAll(resolver, sleepDetails);

	}

	public static synchronized long clearSleepDetails(ContentResolver resolver) {
		Logger.log("SleepDataOprationInterface", "sleep clearSleepDetail");
		if (resolver == null) {
			return 0;
		}

		// Passes no where clause and no arguments on to CloudSleepDetail.deleteDetails.
		return CloudSleepDetail.deleteDetails(resolver, null, null);
	}
	
	/**
	 * Deletes with the same half-open [startTime, endTime) timestamp test as
	 * selectSleepDetailsByTimestamp; an inverted range such as 2000 to 1000 matches nothing.
	 */
	public static synchronized long clearSleepDetailsInRange(ContentResolver resolver, long startTime, long endTime) {
		Logger.log("SleepDataOprationInterface", "sleep clearSleepDetail");
		if (resolver == null) {
			return 0;
		}
		
		String where = "(timestamp>=?1 AND timestamp<?2)";
		String[] selectionArgs = { String.valueOf(startTime), String.valueOf(endTime) };
		return CloudSleepDetail.deleteDetails(resolver, where, selectionArgs);
	}

	public static synchronized CloudSleepDetail selectLastSleepDetail(ContentResolver resolver) {
		Logger.log("SleepDataOprationInterface", "sleep selectLastSleepDetail");
		if (resolver == null) {
			return null;
		}

		List<CloudSleepDetail> sleepDetails = null;
		String where = null;
		String[] selectionArgs = null;
		// No filter is applied, so the query loads every stored detail newest first and only the
		// head of the list is kept.
		String sortOrder = "timestamp DESC ";
		sleepDetails = CloudSleepDetail.query(resolver, where, selectionArgs, sortOrder);

		if (sleepDetails != null && sleepDetails.size() > 0) {
			return sleepDetails.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Not synchronized, unlike the other methods here. Despite the singular name, it returns every
	 * detail whose state column equals 4, newest first, and null only for a null resolver.
	 */
	public static List<CloudSleepDetail> selectLastSleepDuration(ContentResolver resolver) {
		Logger.log("SleepDataOprationInterface", "sleep selectLastSleepDuration:");
		if (resolver == null) {
			return null;
		}

		List<CloudSleepDetail> sleepDetails = null;

		String where = "(state=?)";
		String[] selectionArgs;
		selectionArgs = new String[] { String.valueOf(4) };
		String sortOrder = "timestamp DESC";
		sleepDetails = CloudSleepDetail.query(resolver, where, selectionArgs, sortOrder);

		return sleepDetails;
	}

}
