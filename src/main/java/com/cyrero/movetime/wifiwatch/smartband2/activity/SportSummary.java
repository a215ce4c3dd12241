/*
 * Keeps one cache per index of sport and sleep totals read from the local dashboard records, and
 * answers sum, timeline and bed/wake queries from it. Each loader checks the signed-in user and a
 * dirty flag. It then compares the requested range with the range it loaded last, and only on a
 * miss does it query DashboardDataOperations. The query returns rows in seconds, which the loader
 * groups by activity type or sleep state into lists guarded by one lock. The sum getters call a
 * loader first and then total that list. The static clearOverlapping resets the remembered ranges
 * so that the next call reloads, and the goal getters read GoalsPreferences.
 */
package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.CloudDashboardData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.dashboard.DashboardDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.cyrero.movetime.wifiwatch.smartband2.preference.GoalsPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SportSummary {
    /**
     * Holds the shared instances keyed by caller-chosen index. It is created lazily and only read
     * or changed inside the static synchronized methods.
     */
    private static SparseArray<SportSummary> instances;
    /**
     * Only reset to zero in the shown code; the getCached* getters report the larger of each of
     * these and the matching db sum.
     */
    private double cachedSteps = 0;
    private double cachedCalories = 0;
    private double cachedDistance = 0;
    private double cachedDuration = 0;
    /**
     * Compared against the start of the current day in refreshIfStale, so a value from an earlier
     * day zeroes the cached fields.
     */
    private long cacheTime = 0L;
    /**
     * Single monitor guarding the item lists, the db sums, the bed and wake times and the user id.
     * getLock hands it out so callers can iterate the returned lists without a reload clearing
     * them midway.
     */
    private final Object lock = new Object();

    /**
     * Starts empty, so the first checkUserChanged call compares against an empty id and, unless
     * the current id equals it, marks everything dirty.
     */
    private String lastUserId = "";

    /**
     * These flags belong to each instance. Marking one instance dirty forces a reload of that
     * instance only.
     */
    private boolean sportDirty = true;
    private boolean sleepDirty = true;
    private boolean healthDirty = true;
    private boolean timelineDirty = true;
    private boolean sleepTimelineDirty = true;

    /**
     * Totals over sportItems for the range last loaded by loadSportItems, whatever range that was;
     * they are recomputed on each reload.
     */
    private double dbStepsSum = 0;
    private double dbCaloriesSum = 0;
    private double dbDistanceSum = 0;
    private double dbDurationSum = 0;
    /**
     * Millisecond range of the last sport load, used for the cache hit test and by
     * clearOverlapping; zero means nothing loaded or reset.
     */
    private long lastSportStart = 0;
    private long lastSportEnd = 0;

    /**
     * Type and millisecond range of the last activity timeline build. The sleep timeline keeps its
     * own set below so both caches can stay valid side by side.
     */
    private int lastTimeLineType = 0;
    private long lastTimeLineStart = 0;
    private long lastTimeLineEnd = 0;

    private int lastSleepTimeLineType = 0;
    private long lastSleepTimeLineStart = 0;
    private long lastSleepTimeLineEnd = 0;

    /**
     * Read by the health cache test and zeroed by resetSums.
     */
    private long lastHealthStart = 0;
    private long lastHealthEnd = 0;

    private long lastSleepStart = 0;
    private long lastSleepEnd = 0;
    /**
     * Bed and wake times in milliseconds derived by loadSleepBounds; both are zero when no pair
     * could be derived.
     */
    private long sleepBedTime = 0;
    private long sleepWakeTime = 0;

    /**
     * Static, so setClimbingEnabled affects the sport loading of all instances at once.
     */
    private static boolean climbingEnabled = true;

    /**
     * Lists rebuilt in place by the loaders and returned to callers as is. A caller holding one
     * sees it cleared and refilled on the next reload.
     */
    private final List<SportItem> sportItems = new ArrayList<>();
    private final List<SleepItem> sleepItems = new ArrayList<>();
    private final List<TimeLineItem> timeLineItems = new ArrayList<>();
    private final List<TimeLineItem> sleepTimeLineItems = new ArrayList<>();

    /**
     * Application context used for all content resolver queries, so an instance does not hold on
     * to the caller's context.
     */
    private final Context appContext;

    /**
     * Sets all five flags at once. Calling this invalidates the sport, sleep, health and both
     * timeline caches of this instance.
     */
    private void setDirty(boolean dirty) {
        // refreshIfStale and checkUserChanged call this with true. The sport, sleep and both
        // timeline loaders then clear their own flag after a reload, one at a time.
        sportDirty = dirty;
        sleepDirty = dirty;
        healthDirty = dirty;
        timelineDirty = dirty;
        sleepTimelineDirty = dirty;
        Logger.debug("SportSum", "setDirty " + dirty);
    }

    /**
     * Drops all instances; a later getInstanceForIndex builds a fresh one, while callers still
     * holding an old instance keep using it.
     */
    public static synchronized void clearInstances() {
        if (instances != null) {
            instances.clear();
        }
    }

    /**
     * Resets any instance whose remembered sport, sleep, timeline or sleep timeline range touches
     * the given millisecond range, so new data in that window is read again on the next call.
     */
    public static synchronized void clearOverlapping(long startMillis, long endMillis) {
        if (instances != null && instances.size() != 0) {
            Logger.debug("SportSum", "to clear " + startMillis + " " + endMillis + " " + instances.size());
            for (int i = 0; i < instances.size(); i++) {
                SportSummary instance = instances.valueAt(i);
                // Closed-interval overlap test per range. For example, a sport range of 1000 to
                // 5000 overlaps a clear range of 5000 to 6000 because 5000 >= 5000 and 6000 >=
                // 1000.
                if ((instance.lastSportEnd >= startMillis && endMillis >= instance.lastSportStart) ||
                        (instance.lastSleepEnd >= startMillis && endMillis >= instance.lastSleepStart) ||
                        (instance.lastTimeLineEnd >= startMillis && endMillis >= instance.lastTimeLineStart) ||
                        (instance.lastSleepTimeLineEnd >= startMillis && endMillis >= instance.lastSleepTimeLineStart)
                        ) {
                    Logger.debug("SportSum", "clear  at " + i);
                    // resetSums zeroes the remembered starts, so the next load with a nonzero
                    // start misses the cache even though the dirty flags stay unchanged.
                    instance.resetSums();
                } else {
                    Logger.debug("SportSum", "do not clear " + instance.lastSportStart + " " + instance.lastSportEnd);
                }
            }
        }
    }

    /**
     * Shortcut for index 0.
     */
    public static SportSummary getInstance(Context context) {
        return getInstanceForIndex(context, 0);
    }

    /**
     * Returns null when the context is null; otherwise returns the instance stored under index,
     * creating and storing it on first use.
     */
    public static synchronized SportSummary getInstanceForIndex(Context context, int index) {
        if (context == null) {
            return null;
        }

        if (instances == null) {
            instances = new SparseArray<>();
        }

        // SparseArray.get returns null for an absent key, which triggers creation; append is used
        // for the insert.
        SportSummary instance = instances.get(index);
        if (instance == null) {
            instance = new SportSummary(context);
            instances.append(index, instance);
        }
        return instance;
    }

    /**
     * Totals one metric over the loaded sport items without touching the database, so a loader
     * must run first.
     */
    private double sumActions(ActivityType action, int type) {
        double total = 0;
        synchronized (lock) {
            for (SportItem item : sportItems) {
                // A null action matches all items. Otherwise the match is by name prefix, so
                // CLIMBING also picks up items whose name starts with CLIMBING such as
                // CLIMBING_RUN.
                if (action == null || item.action.name().startsWith(action.name())) {
                    // Metric codes are 5 steps, 4 calories, 3 distance and 1 duration; any other
                    // code matches no case and the result stays 0.
                    switch (type) {
                        case 5:
                            total += item.steps;
                            break;
                        case 4:
                            total += item.calories;
                            break;
                        case 3:
                            total += item.distance;
                            break;
                        case 1:
                            total += item.duration;
                            break;
                    }
                }
            }
        }
        Logger.debug("SportSum", "getActionSum " + action + " " + total);
        return total;
    }

    /**
     * Adds up durationMillis of the loaded sleep items. With a null state it counts only states
     * that count as sleep and are not AWAKE; otherwise it counts only the exact state.
     */
    private double sumSleepByState(SleepState state) {
        double total = 0;
        synchronized (lock) {
            for (SleepItem item : sleepItems) {
                if ((state == null && (item.state.isCountedAsSleep() && !item.state.equals(SleepState.AWAKE))) ||
                        (state != null && item.state.equals(state))
                        ) {
                    total += item.durationMillis;
                }
            }
        }
        Logger.debug("SportSum", "getSleepActionSum " + state + " " + total);
        return total;
    }

    /**
     * The context argument is not stored; the application context from WifiWatchApp is used for
     * queries and preferences instead.
     */
    public SportSummary(Context context) {
        this.appContext = WifiWatchApp.getApplication().getApplicationContext();
        this.preferences = GoalsPreferences.getInstance(appContext);
    }

    public double getSteps(long start, long end) throws SportDataException {
        return getStepsByType(start, end, (ActivityType) null);
    }

    public double getCalories(long start, long end) throws SportDataException {
        return getCaloriesByType(start, end, null);
    }

    public double getDistance(long start, long end) throws SportDataException {
        return getDistanceByType(start, end, null);
    }

    public double getDuration(long start, long end) throws SportDataException {
        return getDurationByType(start, end, null);
    }

    /**
     * The by-type getters load the range, reusing the cache on a hit, and then sum the requested
     * metric; passing null sums all types.
     */
    public double getStepsByType(long start, long end, ActivityType action) throws SportDataException {
        loadSportItems(appContext, start, end);
        return sumActions(action, 5);
    }

    public double getCaloriesByType(long start, long end, ActivityType action) throws SportDataException {
        loadSportItems(appContext, start, end);
        return sumActions(action, 4);
    }

    public double getDistanceByType(long start, long end, ActivityType action) throws SportDataException {
        loadSportItems(appContext, start, end);
        return sumActions(action, 3);
    }

    public double getDurationByType(long start, long end, ActivityType action) throws SportDataException {
        loadSportItems(appContext, start, end);
        return sumActions(action, 1);
    }

    /**
     * Zeroes the cached fields when cacheTime is before today or the user changed. It then reloads
     * today's sport data from midnight to now unless the last load is clean, starts today or
     * later, and ended within the last second.
     */
    private void refreshIfStale() throws SportDataException {
        synchronized (lock) {
            // checkUserChanged returns true when the user is unchanged, hence the negation; as a
            // side effect a changed user also marks all caches dirty.
            if (cacheTime < DateTimeUtil.getCurrentDayStartMillis() || !checkUserChanged()) {
                cachedSteps = 0;
                cachedCalories = 0;
                cachedDistance = 0;
                cachedDuration = 0;
            }
        }
        // setDirty(true) here invalidates sleep, health and both timelines too, not just sport, so
        // the next call to any loader queries again.
        if (sportDirty || lastSportStart < DateTimeUtil.getCurrentDayStartMillis() || System.currentTimeMillis() - lastSportEnd > 1000L) {
            setDirty(true);
            loadSportItems(appContext, DateTimeUtil.getCurrentDayStartMillis(), System.currentTimeMillis());
        }
    }

    /**
     * The cached getters return the larger of the cached field and the db sum for the last loaded
     * range.
     */
    public double getCachedSteps() throws SportDataException {
        refreshIfStale();
        return cachedSteps > dbStepsSum ? cachedSteps : dbStepsSum;
    }

    public double getCachedCalories() throws SportDataException {
        refreshIfStale();
        return cachedCalories > dbCaloriesSum ? cachedCalories : dbCaloriesSum;
    }

    public double getCachedDistance() throws SportDataException {
        refreshIfStale();
        return cachedDistance > dbDistanceSum ? cachedDistance : dbDistanceSum;
    }

    public double getCachedDuration() throws SportDataException {
        refreshIfStale();
        return cachedDuration > dbDurationSum ? cachedDuration : dbDurationSum;
    }

    /**
     * Clears the sums and all remembered ranges, but neither the item lists nor the dirty flags.
     * Later loads miss the cache because their starts no longer match zero.
     */
    public void resetSums() {
        Logger.debug("SportSum", "clear " + lastSportStart + " " + lastSportEnd);
        dbStepsSum = 0;
        dbCaloriesSum = 0;
        dbDistanceSum = 0;
        dbDurationSum = 0;
        lastSportStart = 0;
        lastSportEnd = 0;
        lastTimeLineType = 0;
        lastTimeLineStart = 0;
        lastTimeLineEnd = 0;
        lastSleepTimeLineType = 0;
        lastSleepTimeLineStart = 0;
        lastSleepTimeLineEnd = 0;
        lastHealthStart = 0;
        lastHealthEnd = 0;
        lastSleepStart = 0;
        lastSleepEnd = 0;
    }

    /**
     * Returns today's noon once noon has passed, else yesterday's noon; 43200000 ms is 12 h. At
     * 09:00 it returns yesterday 12:00, and at 15:00 it returns today 12:00.
     */
    public static long getDefaultStartTime() {
        return (System.currentTimeMillis() > DateTimeUtil.getTodayStartMillis() + 43200000L) ? DateTimeUtil.getTodayStartMillis() + 43200000L : DateTimeUtil.getTodayStartMillis() - 43200000L;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Sleep window from the default start above up to now, so a night spanning midnight falls into
     * one window.
     */
    public double getSleepTotalToday() throws SportDataException {
        return getSleepTotal(getDefaultStartTime(), getCurrentTime());
    }

    public double getSleepTotal(long start, long end) throws SportDataException {
        return getSleepTotalByState(start, end, (SleepState) null);
    }

    /**
     * Loads the sleep items for the range, reusing the cache on a hit, and sums them; a null state
     * gives total sleep excluding awake time.
     */
    public double getSleepTotalByState(long start, long end, SleepState state) throws SportDataException {
        loadSleepItems(appContext, start, end);
        return sumSleepByState(state);
    }

    /**
     * Returns true when the stored id equals CloudRequest.getUserId(), with nulls compared by
     * Objects.equals. Otherwise it marks all caches dirty, stores the new id and returns false.
     */
    private boolean checkUserChanged() {
        synchronized (lock) {
            if (java.util.Objects.equals(lastUserId, CloudRequest.getUserId())) {
                return true;
            }
            setDirty(true);
            lastUserId = CloudRequest.getUserId();
        }

        return false;
    }

    /**
     * Goal source read by the goal getters at call time, so changed goals show without reloading
     * data.
     */
    private final GoalsPreferences preferences;

    /**
     * Loads and groups sport rows for a millisecond range, recomputes the db sums and remembers
     * the range. Calls for the same start with an end within 60 s are answered from memory.
     */
    public List<SportItem> loadSportItems(Context context, long startTime, long endTime) throws SportDataException {
        Logger.debug("SportSum", "getSportDetailSummary " + " startTime:" + startTime + "," + endTime + " " + sportDirty + " " + lastSportStart);

        // Run first so that a user switch sets sportDirty and the test below misses.
        checkUserChanged();

        // This is a cache hit only for the same start with no dirty flag. The end may differ by up
        // to 60 s in either direction.
        if (!sportDirty && lastSportStart == startTime && Math.abs(endTime - lastSportEnd) <= 60000L) {
            Logger.debug("SportSum", "getSportDetailSummary" + ":not need update");
        } else {
            // Clearing and refilling happen under the lock, so sumActions never sees a half-built
            // list.
            synchronized (lock) {
                sportItems.clear();

                List<CloudDashboardData> list;

                try {
                    // The dashboard query takes seconds; a failing SQLite query is rethrown as
                    // SportDataException after the list has already been cleared.
                    list = DashboardDataOperations.selectDashboardData(context.getContentResolver(), startTime / 1000L, endTime / 1000L);
                    Logger.debug("SportSum", "getSportDetailSummary " + " list.size() :" + list.size());
                } catch (SQLiteException e) {
                    throw new SportDataException(e);
                }

                String error = null;
                for (CloudDashboardData sportData : list) {
                    Logger.debug("SportSum", "getSportDetailSummary " + " sportDetail.toString() :" + sportData.toString());

                    String actionName = sportData.getActionType();

                    // Any non-null name other than WALK, RUN or a CLIMBING prefix is folded into
                    // UNKNOWN before lookup, so only those kinds can survive the sport filter.
                    if (actionName != null && !actionName.equals(ActivityType.WALK.name()) && !actionName.equals(ActivityType.RUN.name()) && !actionName.startsWith(ActivityType.CLIMBING.name())) {
                        actionName = ActivityType.UNKNOWN.name();
                    }
                    ActivityType actionType = ActivityType.fromName(actionName);
                    // Rows of unknown, disabled or non-sport types are skipped; only the last such
                    // name is kept, for the log.
                    if (actionType == null || !actionType.isEnabled() || !actionType.isSport()) {
                        error = "unknown type or not in use " + actionName;
                        continue;
                    }

                    // Climbing rows are dropped while the static climbing switch is off.
                    if (actionName.startsWith(ActivityType.CLIMBING.name()) && !climbingEnabled) {
                        continue;
                    }

                    SportItem item = null;
                    // The loop has no break, so if several items match by prefix the last one
                    // receives the row.
                    for (SportItem someItem : sportItems) {
                        if (someItem.action.name().startsWith(actionType.name())) {
                            item = someItem;
                        }
                    }
                    if (item == null) {
                        item = new SportItem();
                        item.action = ActivityType.fromName(actionName);
                        sportItems.add(item);
                    }

                    // Zero or negative values are ignored rather than subtracted, so totals never
                    // decrease as rows are added.
                    item.steps += (sportData.getSteps() > 0) ? (1f * sportData.getSteps()) : 0;
                    item.calories += (sportData.getCalories() > 0) ? (1f * sportData.getCalories()) : 0;
                    item.duration += (sportData.getDurations() > 0) ? (1f * sportData.getDurations()) : 0;
                    item.distance += (sportData.getDistance() > 0) ? (1f * sportData.getDistance()) : 0;
                }

                // Rows are recycled only after all their values have been copied into items, so
                // the items do not depend on the rows.
                if (list != null) {
                    for (CloudDashboardData d : list) {
                        d.recycle();
                    }
                    list.clear();
                }
                dbStepsSum = 0;
                dbCaloriesSum = 0;
                dbDurationSum = 0;
                dbDistanceSum = 0;
                for (SportItem item : sportItems) {
                    dbStepsSum += item.steps;
                    dbCaloriesSum += item.calories;
                    dbDurationSum += item.duration;
                    dbDistanceSum += item.distance;
                }
                // With no steps at all the duration total is forced to zero, so time without steps
                // is not reported as activity.
                if (dbStepsSum == 0.0) {
                    Logger.info("SportSum", "mDbStepsSum zero ,set  mDbDurationSum=" + dbDurationSum);
                    dbDurationSum = 0.0;
                }
                // The range is recorded only after a successful rebuild; an exception above leaves
                // the old range and dirty flag as they were.
                sportDirty = false;
                lastSportStart = startTime;
                lastSportEnd = endTime;

                Logger.debug("SportSum", "lastError:" + error);
                Logger.debug("SportSum", "mDbStepsSum:" + dbStepsSum);
                Logger.debug("SportSum", "mDbCaloriesSum:" + dbCaloriesSum);
                Logger.debug("SportSum", "mDbDurationSum:" + dbDurationSum);
                Logger.debug("SportSum", "mDbDistanceSum:" + dbDistanceSum);
            }
        }
        // Returns the live list, which the next reload clears; hold getLock while iterating if
        // other threads may load.
        return sportItems;
    }

    /**
     * Loads and groups sleep rows by state for a millisecond range, with the same 60 s end
     * tolerance as sport, and refreshes the bed and wake times first.
     */
    public List<SleepItem> loadSleepItems(Context context, long startTime, long endTime) throws SportDataException {
        Logger.debug("SportSum", "getSleepDetailSummary " + " startTime:" + startTime + "," + endTime);

        checkUserChanged();

        // As in the sport check, the 60 s tolerance applies in both directions.
        if (!sleepDirty && lastSleepStart == startTime && Math.abs(endTime - lastSleepEnd) <= 60000L) {
            Logger.debug("SportSum", "getSleepDetailSummary" + ":not need update ");
        } else {
            List<CloudDashboardData> list;
            // Bed and wake times are derived before sleepDirty is cleared below, so they are
            // recomputed whenever the items are.
            loadSleepBounds(context, startTime / 1000L, endTime / 1000L);

            synchronized (lock) {
                sleepItems.clear();

                try {
                    list = DashboardDataOperations.selectDashboardData(context.getContentResolver(), startTime / 1000L, endTime / 1000L);
                } catch (SQLiteException e) {
                    throw new SportDataException(e);
                }

                for (CloudDashboardData sleepData : list) {
                    String actionName = sleepData.getActionType();

                    // Rows whose action name is not a sleep state are skipped, which is how sport
                    // rows in the same table are left out.
                    SleepState sleepState = SleepState.fromName(actionName);
                    if (sleepState == null) {
                        continue;
                    }

                    SleepItem item = null;
                    for (SleepItem someItem : sleepItems) {
                        if (someItem.state.equals(sleepState)) {
                            item = someItem;
                        }
                    }
                    if (item == null) {
                        item = new SleepItem();
                        item.state = sleepState;
                        sleepItems.add(item);
                        Logger.debug("SportSum", "new " + item.state);
                    }

                    // Durations arrive in seconds and are kept in milliseconds; 1800 s becomes
                    // 1,800,000 ms. Negative values add nothing.
                    double durationMillis = 1000 * sleepData.getDurations();

                    item.durationMillis += (durationMillis > 0) ? durationMillis : 0;
                }

                // The cache range is stored in milliseconds, the same unit the check above
                // compares against.
                sleepDirty = false;
                lastSleepStart = startTime;
                lastSleepEnd = endTime;

                if (list != null) {
                    for (CloudDashboardData d : list) {
                        d.recycle();
                    }
                    list.clear();
                }
            }
        }
        return sleepItems;
    }

    /**
     * Sets sleepBedTime from the first row of the grouped-by-time query and sleepWakeTime from the
     * first row of the descending query. Both are in milliseconds, and both are reset to zero
     * before the queries run.
     */
    public void loadSleepBounds(Context context, long startTime, long endTime) throws SportDataException {
        Logger.debug("SportSum", "initSleepBedTimeAndWakeTime " + " startTime:" + startTime + "," + endTime);
        if (!sleepDirty && lastSleepStart == startTime && Math.abs(endTime - lastSleepEnd) <= 60000L) {
            Logger.debug("SportSum", "initSleepBedTimeAndWakeTime" + ":not need update ");
        } else {
            synchronized (lock) {
                sleepBedTime = 0L;
                sleepWakeTime = 0L;


                List<CloudDashboardData> listBedTime;
                List<CloudDashboardData> listWakeTime;

                try {
                    listBedTime = DashboardDataOperations.selectDashboardDataGroupByTime(context.getContentResolver(), startTime, endTime);
                    listWakeTime = DashboardDataOperations.selectDashboardDataGroupDesc(context.getContentResolver(), startTime, endTime);
                } catch (SQLiteException e) {
                    throw new SportDataException(e);
                }

                // A missing or empty result from either query yields no bed or wake time at all,
                // rather than only one of them.
                if (listBedTime == null || listWakeTime == null || listBedTime.isEmpty() || listWakeTime.isEmpty()) {
                    sleepBedTime = 0L;
                    sleepWakeTime = 0L;
                } else {
                    Logger.info("SportSum", "initSleepBedTimeAndWakeTime listBedTime=" + listBedTime.get(0));
                    Logger.info("SportSum", "initSleepBedTimeAndWakeTime listWakeTime" + listWakeTime.get(0));

                    // Bed time is row end minus duration and wake time is row start plus duration,
                    // in seconds, then scaled to ms. A row ending at 7200 s with 3600 s duration
                    // gives a bed time of 3,600,000 ms.
                    sleepBedTime = (listBedTime.get(0).getEndTime() - listBedTime.get(0).getDurations()) * 1000L;
                    sleepWakeTime = (listWakeTime.get(0).getStartTime() + listWakeTime.get(0).getDurations()) * 1000L;

                    Logger.info("SportSum", "initSleepBedTimeAndWakeTime " + " mCurrentSleepBedTime=" + sleepBedTime + " mCurrentSleepWake=" + sleepWakeTime);

                    // If either computed value is zero, both are cleared, so callers get both
                    // times or neither.
                    if (sleepBedTime == 0L || sleepWakeTime == 0L) {
                        sleepBedTime = 0L;
                        sleepWakeTime = 0L;
                    }
                }

            }
        }
    }

    /**
     * These return whatever loadSleepBounds stored last, or zero; they do not trigger a load.
     */
    public long getSleepBedTime() {
        return sleepBedTime;
    }

    public long getSleepWakeTime() {
        return sleepWakeTime;
    }

    /**
     * Returns null on a cache hit with the same start and an end within 1 s, so callers must treat
     * null as "nothing new" rather than as an empty result. On a miss it returns a fresh query
     * result.
     */
    public List<CloudUserHealthInfo> loadHealthInfo(Context context, long start, long end) throws SportDataException {
        checkUserChanged();
        // Same test as loadHealthSummary, sharing healthDirty and the remembered health range.
        if (!healthDirty && lastHealthStart == start && Math.abs(end - lastHealthEnd) <= 1000L) {
            return null;
        } else {
            synchronized (lock) {
                try {
                    // The health DAO receives start and end unchanged, without any unit
                    // conversion.
                    return CloudHealthDao.selectHealthInfo(context.getContentResolver(), start, end);
                } catch (SQLiteException e) {
                    throw new SportDataException(e);
                }
            }
        }
    }

    /**
     * Same cache test and null result as loadHealthInfo, but reads the per-period summary rows.
     */
    public List<CloudUserHealthSummaryInfo> loadHealthSummary(Context context, long start, long end) throws SportDataException {
        checkUserChanged();
        if (!healthDirty && lastHealthStart == start && Math.abs(end - lastHealthEnd) <= 1000L) {
            return null;
        } else {
            synchronized (lock) {
                try {
                    return CloudHealthDao.selectHealthSummaryInfo(context.getContentResolver(), start, end);
                } catch (SQLiteException e) {
                    throw new SportDataException(e);
                }
            }
        }
    }

    /**
     * Splits the range into chunks and groups each chunk's sleep rows by state, storing
     * milliseconds per state. Chunks that start at or after endTime are added empty and marked not
     * historical.
     */
    public List<TimeLineItem> loadSleepTimeLine(Context context, int type, long startTime, long endTime, int chunks, long[] duration) throws SportDataException {
        Logger.debug("SportSum", "getTimeLineSleepItem " + " startTime:" + DateTimeUtil.formatLogTimestamp(startTime) + "," + startTime + "," + endTime + " " + chunks + " " + duration);

        // Returns null, not an empty list, when no chunks are asked for; this happens before any
        // cache or user check.
        if (chunks <= 0) return null;

        checkUserChanged();

        synchronized (lock) {
            // Reuses the chunks when type, start and chunk count match and endTime has moved
            // forward by at most one first-chunk duration.
            if (!sleepTimelineDirty && lastSleepTimeLineType == type && lastSleepTimeLineStart == startTime && endTime - lastSleepTimeLineEnd <= duration[0] && chunks == sleepTimeLineItems.size()) {
                Logger.info("SportSum", "getTimeLineSleepItem " + " not need update, size:" + ((sleepTimeLineItems != null) ? sleepTimeLineItems.size() : 0));
            } else {
                long timeOffset = 0;
                sleepTimeLineItems.clear();
                long pointStart = startTime;
                long pointDur = duration[0];
                // With one duration, chunks are equal width at start + i*duration[0]. Otherwise
                // offsets accumulate and chunk i lasts duration[i], so the array needs at least
                // chunks entries. For example, {3600000, 1800000} gives S..S+1h and S+1h..S+1.5h.
                for (int i = 0; i < chunks; i++) {
                    if (duration.length == 1) {
                        timeOffset = i * duration[0];
                    } else {
                        timeOffset += (i > 0) ? duration[i - 1] : 0;
                        pointDur = duration[i];
                    }
                    pointStart = startTime + timeOffset;


                    TimeLineItem item = new TimeLineItem();
                    item.durationMillis = pointDur;
                    item.startTime = pointStart;
                    item.actions = new ArrayList<>();

                    // Only chunks starting before endTime are queried and marked historical; later
                    // ones are kept as empty placeholders.
                    if (pointStart < endTime) {
                        List<CloudDashboardData> list = null;
                        item.historical = true;
                        try {
                            // Each chunk queries its own second-based window, so one timeline
                            // build costs one query per historical chunk.
                            list = DashboardDataOperations.selectDashboardData(appContext.getContentResolver(), pointStart / 1000L, (pointStart + pointDur) / 1000L);
                        } catch (SQLiteException e) {
                            throw new SportDataException(e);
                        }
                        if (list != null && list.size() > 0) {
                            for (int j = 0; j < list.size() && list != null && j < list.size(); j++) {
                                CloudDashboardData data = list.get(j);
                                // The scan stops at the first row whose start falls outside the
                                // chunk's seconds, so later rows in that result are not examined.
                                if (data.getStartTime() < pointStart / 1000L || data.getStartTime() >= (pointStart + pointDur) / 1000L)
                                    break;


                                SleepState state = SleepState.fromName(data.getActionType());
                                // Only states that count as sleep and are available are kept; the
                                // rest are skipped without ending the scan.
                                if (state == null || !state.isCountedAsSleep() || !state.isAvailable()) {
                                    continue;
                                }

                                double durationSeconds = data.getDurations();
                                ActionSummary summary = null;
                                if (item.actions.size() > 0) {
                                    for (ActionSummary a : item.actions) {
                                        // Sleep summaries are keyed by sleepStateIndex, so they
                                        // cannot collide with activity indices in the same
                                        // ActionSummary type.
                                        if (a.actionType == sleepStateIndex(state)) {
                                            summary = a;
                                            break;
                                        }
                                    }
                                }
                                if (summary == null) {
                                    summary = new ActionSummary(sleepStateIndex(state));
                                    summary.sleepCode = state.getCode();
                                    item.actions.add(summary);
                                }
                                // Row durations are seconds; 90 s adds 90,000 ms to the state's
                                // sleepMillis.
                                summary.sleepMillis += durationSeconds * 1000.0;
                            }

                            if (list != null) {
                                for (CloudDashboardData d : list) {
                                    d.recycle();
                                }
                                list.clear();
                            }
                        }
                    } else {
                        item.historical = false;
                    }
                    // Sorting by type index keeps state order stable from chunk to chunk.
                    Collections.sort(item.actions);
                    sleepTimeLineItems.add(item);
                }
                lastSleepTimeLineEnd = endTime;
                lastSleepTimeLineStart = startTime;
                lastSleepTimeLineType = type;
                sleepTimelineDirty = false;
            }
        }
        // Returns the live list, cleared on the next rebuild; guard iteration with getLock if
        // needed.
        return sleepTimeLineItems;
    }

    /**
     * Splits the range into chunks as the sleep timeline does and sums steps, calories, duration
     * and distance per activity. All climbing variants of a chunk are then merged into one
     * CLIMBING entry.
     */
    public List<TimeLineItem> loadTimeLine(Context context, int type, long startTime, long endTime, int chunks, long[] duration) throws SportDataException {
        Logger.debug("SportSum", "getTimeLineItem " + " startTime:" + DateTimeUtil.formatLogTimestamp(startTime) + "," + startTime + "," + endTime + " " + chunks + " " + Arrays.toString(duration));

        if (chunks <= 0) return null;

        checkUserChanged();

        synchronized (lock) {
            // Unlike the sleep variant, this test ignores type, so a call with a different type
            // can still be answered from the previous build.
            if (!timelineDirty && lastTimeLineStart == startTime && endTime - lastTimeLineEnd <= duration[0] && chunks == timeLineItems.size()) {
                Logger.info("SportSum", "getTimeLineItem " + " not need update, size:" + ((timeLineItems != null) ? timeLineItems.size() : 0));
            } else {
                long timeOffset = 0;
                timeLineItems.clear();
                long pointStart = startTime;
                long pointDur = duration[0];
                for (int i = 0; i < chunks; i++) {
                    if (duration.length == 1) {
                        timeOffset = i * duration[0];
                    } else {
                        timeOffset += (i > 0) ? duration[i - 1] : 0;
                        pointDur = duration[i];
                    }
                    pointStart = startTime + timeOffset;


                    TimeLineItem item = new TimeLineItem();
                    item.durationMillis = pointDur;
                    item.startTime = pointStart;
                    item.actions = new ArrayList<>();

                    if (pointStart < endTime) {
                        List<CloudDashboardData> list = null;
                        item.historical = true;
                        try {
                            list = DashboardDataOperations.selectDashboardData(appContext.getContentResolver(), pointStart / 1000L, (pointStart + pointDur) / 1000L);
                        } catch (SQLiteException e) {
                            throw new SportDataException(e);
                        }
                        if (list != null && list.size() > 0) {
                            for (int j = 0; j < list.size(); j++) {
                                CloudDashboardData data = list.get(j);
                                // Compared in milliseconds. The scan stops at the first row
                                // starting before the chunk or ending after it, so a row that
                                // crosses a chunk border is not counted.
                                if (data.getStartTime() * 1000L < pointStart || data.getEndTime() * 1000L > (pointStart + pointDur))
                                    break;

                                // The action name is resolved through the caller's context by
                                // localized name, whereas the sport loader uses fromName.
                                ActivityType state = ActivityType.fromLocalizedName(context, data.getActionType());
                                if (state == null || !state.isSport() || !state.isEnabled()) {
                                    continue;
                                }
                                double steps = data.getSteps();
                                double calories = data.getCalories();
                                double durations = data.getDurations();
                                double distance = data.getDistance();
                                ActionSummary summary = null;
                                if (item.actions.size() > 0) {
                                    for (ActionSummary a : item.actions) {
                                        if (a.actionType == actionIndex(state)) {
                                            summary = a;
                                            break;
                                        }
                                    }
                                }
                                if (summary == null) {
                                    // Summaries are keyed by actionIndex, one per activity type
                                    // within a chunk.
                                    summary = new ActionSummary(actionIndex(state));
                                    // The int fields named *Total receive getColor values for
                                    // codes 4, 1, 5 and 3 (calories, duration, steps, distance),
                                    // the same codes sumActions uses.
                                    summary.caloriesTotal = state.getColor(4);
                                    summary.durationTotal = state.getColor(1);
                                    summary.stepsTotal = state.getColor(5);
                                    summary.distanceTotal = state.getColor(3);
                                    summary.clampToZero();
                                    item.actions.add(summary);
                                }
                                summary.steps += steps;
                                summary.calories += calories;
                                summary.duration += durations;
                                summary.distance += distance;
                            }

                            if (list != null) {
                                for (CloudDashboardData d : list) {
                                    d.recycle();
                                }
                                list.clear();
                            }
                        }
                    } else {
                        item.historical = false;
                    }
                    // Collects the per-variant entries so that the climbing ones can be folded
                    // into one entry below.
                    ActionSummary walkSum = null, runSum = null, climbWalkSum = null, climbRunSum = null, climbSum = null;
                    for (ActionSummary summary : item.actions) {
                        if (summary.actionType == actionIndex(ActivityType.RUN)) {
                            runSum = summary;
                        } else if (summary.actionType == actionIndex(ActivityType.WALK)) {
                            walkSum = summary;
                        }
                        if (summary.actionType == actionIndex(ActivityType.CLIMBING_RUN)) {
                            climbRunSum = summary;
                        } else if (summary.actionType == actionIndex(ActivityType.CLIMBING_WALK)) {
                            climbWalkSum = summary;
                        }
                        if (summary.actionType == actionIndex(ActivityType.CLIMBING)) {
                            climbSum = summary;
                        }
                    }

                    // all climbing variants are merged into one CLIMBING entry
                    ActionSummary climbAll = new ActionSummary(actionIndex(ActivityType.CLIMBING));
                    // climbAll gets its fields from CLIMBING regardless of which climbing variants
                    // were present.
                    climbAll.caloriesTotal = ActivityType.CLIMBING.getColor(4);
                    climbAll.durationTotal = ActivityType.CLIMBING.getColor(1);
                    climbAll.stepsTotal = ActivityType.CLIMBING.getColor(5);
                    climbAll.distanceTotal = ActivityType.CLIMBING.getColor(3);

                    // addFrom ignores null, so absent variants contribute nothing.
                    climbAll.addFrom(climbRunSum);
                    climbAll.addFrom(climbWalkSum);
                    climbAll.addFrom(climbSum);
                    // The variant entries are removed after their values were copied, leaving at
                    // most one climbing entry in the chunk.
                    if (climbRunSum != null) item.actions.remove(climbRunSum);
                    if (climbWalkSum != null) item.actions.remove(climbWalkSum);
                    if (climbSum != null) item.actions.remove(climbSum);
                    climbAll.clampToZero();
                    // Added even when the chunk has no climbing rows or is not historical, so each
                    // chunk carries exactly one CLIMBING entry, possibly all zero.
                    item.actions.add(climbAll);

                    for (ActionSummary a : item.actions) {
                    }

                    // Ascending by actionIndex, which follows ActivityType declaration order.
                    Collections.sort(item.actions);

                    timeLineItems.add(item);
                }
                lastTimeLineEnd = endTime;
                lastTimeLineStart = startTime;
                lastTimeLineType = type;
                timelineDirty = false;
            }
        }
        return timeLineItems;
    }

    /**
     * Exposes the monitor used by all loaders, so outside code can hold it while reading the
     * shared lists.
     */
    public Object getLock() {
        return lock;
    }

    /**
     * Inner class, so it is created only through an instance; the loaders use it to wrap
     * SQLiteException.
     */
    public class SportDataException extends Exception {
        SportDataException(Exception e) {
            super(e);
        }
    }

    /**
     * Takes effect on the next sport reload; data already loaded is not refiltered.
     */
    public static void setClimbingEnabled(boolean val) {
        climbingEnabled = val;
    }

    /**
     * Index of an activity type is its ordinal, so indices run from 0 to one less than the number
     * of activity types.
     */
    public static int actionIndex(ActivityType action) {
        return 0 + action.ordinal();
    }

    // sleep states are indexed after all activity types
    public static final int sleepStateBase = 0 + ActivityType.values().length;

    /**
     * Sleep indices start right after the last activity index; with eight activity types, a state
     * with ordinal 2 gets index 10.
     */
    public static int sleepStateIndex(SleepState state) {
        return sleepStateBase + state.ordinal();
    }


    /**
     * Per-type totals for one timeline chunk; sport entries use steps, calories, distance and
     * duration, while sleep entries use sleepMillis and sleepCode.
     */
    public class ActionSummary implements Comparable {
        public final int actionType;
        public double steps = 0;
        public double calories = 0;
        public double distance = 0;
        public double duration = 0;
        public double sleepMillis = 0;
        /**
         * Filled from ActivityType.getColor rather than from summed data.
         */
        public int stepsTotal = 0;
        public int caloriesTotal = 0;
        public int distanceTotal = 0;
        public int durationTotal = 0;
        public int sleepCode = 0;

        ActionSummary(int action) {
            this.actionType = action;
        }

        /**
         * The raw Comparable casts its argument, so comparing with anything other than an
         * ActionSummary throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareByType((ActionSummary) o);
        }

        /**
         * Orders by index by subtraction; indices are small ordinals, so the difference cannot
         * overflow.
         */
        public int compareByType(ActionSummary o) {
            return this.actionType - o.actionType;
        }

        /**
         * Adds all five measured values from another summary and leaves the type and the int
         * fields unchanged; a null argument is a no-op.
         */
        public void addFrom(ActionSummary sport) {
            if (sport == null) return;
            steps += sport.steps;
            calories += sport.calories;
            distance += sport.distance;
            duration += sport.duration;
            sleepMillis += sport.sleepMillis;
        }

        @Override
        public String toString() {
            return "action =" + actionType + " " + steps + " " + calories + " " + distance + " " + duration + " " + sleepMillis;
        }

        /**
         * Raises any negative measured value to zero and leaves positive values as they are.
         */
        public void clampToZero() {
            if (steps < 0) {
                steps = 0;
            }
            if (calories < 0) {
                calories = 0;
            }
            if (distance < 0) {
                distance = 0;
            }
            if (duration < 0) {
                duration = 0;
            }
            if (sleepMillis < 0) {
                sleepMillis = 0;
            }
        }
    }

    /**
     * Adds the calorie goal and the step goal as plain numbers, with no weighting.
     */
    public double getGoalTotal() {
        return getCalorieGoal() + getStepGoal();
    }

    public double getStepGoal() {
        return preferences.getDailySteps();
    }

    public double getCalorieGoal() {
        return preferences.getDailyCalories();
    }

    public double getDistanceGoal() {
        return preferences.getDailyDistance();
    }

    public double getDurationGoal() {
        return preferences.getDailyDuration();
    }

    public double getSleepGoal() {
        return preferences.getDailySleep();
    }


    /**
     * Plain value holder whose constructor sets every field at once.
     */
    public static class SummaryRecord {
        public int kind = 0;
        public int level = 0;
        public long startMillis;
        public long endMillis;
        public String label;
        public boolean active;

        public SummaryRecord(int kind, int level, long startMillis, long endMillis, String label, boolean active) {
            this.kind = kind;
            this.level = level;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.label = label;
            this.active = active;
        }
    }

    /**
     * Totals of one activity type within the last loaded sport range, filled by loadSportItems.
     */
    public class SportItem {
        public ActivityType action;
        public double steps = 0;
        public double calories = 0;
        public double distance = 0;
        public double duration = 0;
    }

    /**
     * Total time in one sleep state over the last loaded sleep range, in milliseconds.
     */
    public class SleepItem {
        public SleepState state;
        public long durationMillis = 0;
    }

    /**
     * One chunk of a timeline. historical tells whether the chunk started before the requested end
     * and was queried, and actions holds its per-type summaries sorted by index.
     */
    public class TimeLineItem {
        public long durationMillis;
        public List<ActionSummary> actions = new ArrayList<>();
        public long startTime;
        public boolean historical;
    }
}
