/*
 * Reads and writes achievement rows through the content provider at
 * AchievementDataColumns.contentUri, filtered by user id and badge id. The query helpers return
 * raw cursors that the caller must close, and the update helpers apply the given ContentValues to
 * one user's badge row. syncAchievements merges downloaded records into the table: it inserts
 * unknown badges, overwrites open local ones, and sets dirty to 1 on every row it writes.
 * loadRecords returns only rows whose dirty flag is 0, and markDirty sets that flag for one badge,
 * so a marked record drops out of later loadRecords results.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract.AchievementDataColumns;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementUtil {
	protected static final String TAG = "AchievementUtil";

	public static Cursor queryByUser(ContentResolver resolver, String userId) {
		// A null projection asks the provider for every column.
		String columns[] = null;
		String selection = "user_id=?";
		String selectionArgs[] = new String[]{userId};
		return resolver.query(AchievementDataColumns.contentUri, columns, selection, selectionArgs, null);
	}
	
	public static Cursor queryByBadgeAndUser(ContentResolver resolver, int badge, String userId) {
		String columns[] = null;
		String selection = "badge_id =? AND user_id =?";
		String selectionArgs[] = new String[]{String.valueOf(badge), userId};
		return resolver.query(AchievementDataColumns.contentUri, columns, selection, selectionArgs, null);
	}
	
	/**
	 * Matches badge_id against getCodeText. For every achievement except ACH_NONE that text is the
	 * decimal form of the code, so this finds the same row that queryByBadgeAndUser finds for
	 * getCode().
	 */
	public static Cursor queryBadgeValue(ContentResolver resolver,  Achievements.Achievement achievement ,String userId) {
		String columns[] = new String[]{"value","status"};
		String selection = "badge_id=? AND user_id=?";
		String selectionArgs[] = new String[]{achievement.getCodeText(),userId};
		return resolver.query(AchievementDataColumns.contentUri, columns, selection, selectionArgs, null);
	}
	/**
	 * The where clause names user_id first, so the arguments go userId then badge id, the reverse
	 * of the order in queryByBadgeAndUser.
	 */
	public static void updateByBadgeAndUser(ContentResolver resolver, int badgeId, String userId, ContentValues recordValues) {
		String where = "user_id=? AND badge_id=?";
		String[] whereArgs = new String[]{userId, String.valueOf(badgeId)};
		resolver.update(AchievementDataColumns.contentUri, recordValues, where, whereArgs);
	}
	
	public static void updateBadge(ContentResolver resolver, Achievements.Achievement achievement , String userId, ContentValues recordValues) {
		String where = "user_id=? AND badge_id=?";
		String[] whereArgs = new String[]{userId, achievement.getCodeText()};
		resolver.update(AchievementDataColumns.contentUri, recordValues, where, whereArgs);
	}

	/**
	 * Merges cloud records into the local table: records missing locally are
	 * inserted; existing ones are updated only when the local record is not
	 * closed and its value does not exceed the cloud value.
	 */
	public static void syncAchievements (Context context,
			ContentResolver resolver,
			List<AchievementRecord> localAchievementRecord ,
			List<AchievementRecord> cloudAchievementRecord){
		// Null or empty cloud input leaves the table untouched.
		if (cloudAchievementRecord == null || cloudAchievementRecord.size() == 0) {
			Logger.info(TAG, "cloud == null || cloud.size() == ZERO");
			return;
		}
		for (AchievementRecord cloudItem:cloudAchievementRecord){
			// foundLocally means that a local record with this badge was found. skipUpdate stays true
			// in that case too, so insert and update never both run for one cloud item.
			boolean foundLocally = false, skipUpdate = true;
			if ((localAchievementRecord != null) && localAchievementRecord.size() != 0){
				for (Iterator<AchievementRecord> it = localAchievementRecord.iterator(); it.hasNext();){
					AchievementRecord item = it.next();
					if (cloudItem.badgeId == item.badgeId){
						foundLocally = true;
						// The local row is overwritten only if its status is not 1 and its value
						// is at most the cloud value. For example, local value 5 against cloud
						// value 3 is kept, and a local status-1 row is kept whatever the cloud
						// holds.
						if (item.status != 1 && item.value <= cloudItem.value){
							skipUpdate = false;
						}
						// Stops at the first local match, so later local entries with the same
						// badge id are never examined.
						break;
					}
				}
			}
			
			if (!foundLocally){
				
				// insert items that don't exist locally.
				ContentValues cv = toContentValues (cloudItem, context);
				resolver.insert (AchievementDataColumns.contentUri, cv);
			}
			
			if (!skipUpdate) {
				// update local item by cloud ones
				ContentValues values = new ContentValues();
				values.put("create_time", cloudItem.createTime);
				values.put("update_time", cloudItem.updateTime);
				values.put("value", cloudItem.value);
				values.put("status", cloudItem.status);
				
				// Dirty rows are skipped by loadRecords. watch_dirty is set only when the cloud
				// status is 1 and is otherwise left as stored.
				values.put("dirty", 1);
				if (cloudItem.status == 1){
					values.put("watch_dirty", 1);
				}
				// The user id comes from SyncPreferences on each update, not from the record.
				String userId = SyncPreferences.getInstance(context).getUserId();
				updateByBadgeAndUser(resolver, cloudItem.badgeId, userId, values);
			}
		}
	}
    
	/**
	 * Builds a full row for insertion that is always dirty, with watch_dirty 1 for status 1 and 0
	 * otherwise.
	 */
	private static ContentValues toContentValues(AchievementRecord record, Context context) {
		
		ContentValues values = new ContentValues();
		values.put("user_id", SyncPreferences.getInstance(context).getUserId());
		values.put("badge_id", record.badgeId);
		values.put("create_time", record.createTime);
		values.put("update_time", record.updateTime);
		values.put("value", record.value);
		values.put("status", record.status);

		values.put("dirty", 1);
		
		if (record.status == 1){
			values.put("watch_dirty", 1);
		} else {
			values.put("watch_dirty", 0);
		}
		
		return values;
	}
	
    public static List<AchievementRecord> loadRecords(ContentResolver resolver,Context context) {
    	List<AchievementRecord> records = new ArrayList<AchievementRecord>();
        // Fetches every row of the current user, and the cursor is closed before the method
        // returns.
        final Cursor cursor = AchievementUtil.queryByUser(resolver, SyncPreferences.getInstance(context).getUserId());
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Rows with a nonzero dirty flag are skipped, so records written by
                // syncAchievements or flagged by markDirty are left out of the result.
                boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
                if (!dirty) {
	                AchievementRecord record = new AchievementRecord();
	                record.badgeId = cursor.getInt(cursor.getColumnIndex("badge_id"));
	                record.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
	                record.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
	                record.status = cursor.getInt(cursor.getColumnIndex("status"));
	                record.value = cursor.getInt(cursor.getColumnIndex("value"));
	                records.add(record);
                } 
                cursor.moveToNext();
            }
            
        } else{
            // A user with no rows gets an empty list, not null.
            Logger.warn("Achievement", "no medal item");
        }
        cursor.close(); 
        return records;
    }


	/**
	 * Only the dirty column changes, and the record supplies just its badge id.
	 */
	public static void markDirty(AchievementRecord record, ContentResolver resolver, Context context) {
		ContentValues values = new ContentValues();
		values.put("dirty", 1);
		updateByBadgeAndUser(resolver, record.badgeId, SyncPreferences.getInstance(context).getUserId(), values);
		
	}

}
