/*
 * Mirrors upcoming calendar event instances from the Android calendar provider onto the band as
 * BLE command frames. run calls sendModifyEvents, which queries instances from three minutes ago
 * to one month ahead and fills in event details and reminders. It compares the result with the
 * last queried baseline and with the list persisted in a file, then sends delete frames, at most
 * one add or update frame, and a sync-end frame. The SYNC_END_CALENDER callback marks the
 * delivered event as checked and sends the next pending one, or saves the list once none is
 * pending. syncState, partly guarded by eventLock and reset by a 30-second timeout, keeps sync
 * passes from overlapping, while content observers, a broadcast receiver and a one-second poll
 * call notifyChanged when the calendar or clock changes.
 */
package com.cyrero.movetime.wifiwatch.smartband2.calendar;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.DataListener;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.common.Task;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.AppProcessUtils;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.StringUtil;
import com.cyrero.smartings.util.ByteUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarSync extends Task {

    /**
     * Extra Events column name, requested and read in loadEventDetails only when the returned
     * cursor reports it; otherwise modifyTime keeps its default of 0.
     */
    private final String modifyTimeName = "modifyTime";
    /**
     * One observer instance is registered for both the alerts and the events URIs in onConnected
     * and is unregistered for both in onDisconnect.
     */
    private final ContentObserver providerObserver = new ProviderObserver();
    /**
     * Callback instances registered against their band commands in onCreate.
     */
    private final GetListCallback getListCallback = new GetListCallback();
    private final IgnoreDeleteCallback deleteCallback = new IgnoreDeleteCallback();
    private final IgnoreSetCallback setCallback = new IgnoreSetCallback();
    /**
     * Item cap for queryInstances and GetListCallback, where zero stands for the default cap of
     * 20.
     */
    private int maxItems =0;
    /**
     * Events to put on the band. handleUpdateCalendar replaces this list, sendModifyEvents filters
     * it, and the band callbacks read and mark it while holding eventLock.
     */
    private List<CalendarEvent> events;
    /**
     * Baseline list from the last query, always held as a separate ArrayList. Null means no
     * baseline, so the next handleUpdateCalendar counts as a change rather than being skipped as
     * unchanged.
     */
    private List<CalendarEvent> oldEvents;
    /**
     * Events read back from the file by loadEvents, standing for what the band was last left
     * holding; each one is reset to SYNC_STATUS_ADD until it is matched.
     */
    private List<CalendarEvent> savedEvents;
    /**
     * Guards events, oldEvents, savedEvents and the file across the sync thread, the band
     * callbacks and the delayed delete task.
     */
    private Object eventLock = new Object();
    private Object syncLock =new Object();
    private BleCmdManager bleManager;
    /**
     * timer and timerTask are only created, cancelled and cleared while timerLock is held.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Time of the last notifyChanged from the receiver or the poll, used to space notifications
     * more than one second apart.
     */
    private long lastTimeMillis;
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        // Reacts to a system time change and to a settings-sync broadcast whose event id is the
        // calendar-reminder sub-command; all other broadcasts are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing extra reads as 0.
            int syncEventId =  intent.getIntExtra("extra.sync.event.id", 0);
            if((BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE.equals(action)
                    && syncEventId == BandCommand.SYNC_SETTINGS_CALENDAR_REMINDER.subCommand)
                    || Intent.ACTION_TIME_CHANGED.equals(action)) {
                // Notifies at once if more than a second has passed since the last notify;
                // otherwise it defers to the poll. Example: broadcasts at t=0 ms and t=300 ms. The
                // first notifies, the second starts the timer, and the first tick at t=1300 ms
                // sees a gap of 1300 ms and notifies.
                if (Math.abs(lastTimeMillis - System.currentTimeMillis()) > 1000) {
                    // Stops any pending poll first, so it cannot fire a second notify right after
                    // this one.
                    stopTimer();
                    notifyChanged();
                    lastTimeMillis = System.currentTimeMillis();
                } else {
                    startTimer();
                }
            }
        }
    };

    /**
     * 启动定时器 更新手表事件
     */
    private void startTimer(){
        stopTimer(); //先关闭原来的
        // Holding the lock here and in stopTimer keeps a receiver call and a tick from swapping
        // the timer fields at the same time.
        synchronized(timerLock) {
            timer = new Timer("CalendarTask timer");
            // Ticks every second and notifies only while connected and once more than a second has
            // passed since the last notify, then stops itself. While disconnected it keeps ticking
            // until stopTimer runs.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (isConnected()) {
                        if (Math.abs(lastTimeMillis - System.currentTimeMillis()) > 1000) {
                            notifyChanged();
                            stopTimer();
                            lastTimeMillis = System.currentTimeMillis();
                            Logger.debug("CalendarTask", "startTimer CalendarTask changed: " + System.currentTimeMillis());
                        }
                    }
                }
            };
            // First tick after 1000 ms, then every 1000 ms.
            timer.schedule(timerTask, 1000, 1000);
        }
    }


    /**
     * cancel and purge end the timer thread and drop its queued tasks. Nulling the fields lets
     * startTimer create a fresh Timer, because a cancelled Timer cannot be scheduled again.
     */
    private void stopTimer(){
        synchronized(timerLock){
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
                timerTask = null;
            }
        }
    }

    /**
     * Registers the band command callbacks and the broadcast receiver once per task lifetime;
     * onDestroy unregisters the receiver.
     */
    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        bleManager = BleCmdManager.getInstance();

        BandCommand.GET_CALENDER_LIST.registerCallback(getListCallback);
        BandCommand.DELETE_CALENDER_EVENT.registerCallback(deleteCallback);
        BandCommand.SET_CALENDER.registerCallback(setCallback);

        // Handles the band's end-of-sync answer and drives the one-event-at-a-time sending chain
        // started by sendEvents.
        BandCommand.SYNC_END_CALENDER.registerCallback(new DataListener() {
            @Override
            public boolean onReceive(long connectionId, int command, byte[] data) {
                // band receive end flag will notify this
                if(data!=null){
                    if(events!=null) {
                        Logger.info("CalendarTask", "syncCalendar " + data[0] + " , " + events.size());
                    }else{
                        Logger.info("CalendarTask", "syncCalendar " + data[0]);
                    }
                }
                // Ignored while a frame is still being produced. The state is checked again under
                // eventLock because it can change while this thread waits for the lock.
                if (syncState == SYNC_STATE_SENDING){
                    return false;
                }
                // The band has answered, so the 30-second reset is no longer needed.
                if (timeoutTimer != null){
                    timeoutTimer.cancel();
                }
                synchronized (eventLock) {
                    if (syncState == SYNC_STATE_SENDING) {
                        return false;
                    }
                    // The event marked SENDING is the one the band just accepted, so it is now in
                    // step.
                    if(events!=null && events.size()>0){
                        for(CalendarEvent event : events){
                            if(event.syncStatus==CalendarEvent.SYNC_STATUS_SENDING){
                                event.syncStatus = CalendarEvent.SYNC_STATUS_CHECKED;
                            }
                        }
                        // Looks for the next ADD or UPDATE event. If one is found it is sent and
                        // the chain continues with the next sync-end answer. If the scan reaches
                        // the last index with nothing pending, the list becomes the new baseline
                        // and is written to the file.
                        for(int i = 0;i< events.size();i++){
                            CalendarEvent ev = events.get(i);
                            if(ev.syncStatus == CalendarEvent.SYNC_STATUS_ADD||ev.syncStatus == CalendarEvent.SYNC_STATUS_UPDATE){
                                try {
                                    syncState = SYNC_STATE_SENDING;
                                    // Pauses 3 s before the next frame; eventLock stays held for
                                    // the whole pause.
                                    Thread.sleep(3000);
                                    // sendEvents leaves syncState at SENT, so the final answer of
                                    // the chain reaches saveEvents, which only writes in that
                                    // state.
                                    sendEvents(events);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }else if(i == events.size() -1){
                                // The baseline is refreshed only if one exists; a null baseline
                                // stays null here.
                                if(oldEvents != null){
                                     oldEvents.clear();
                                     oldEvents.addAll(events);
                                }
                                saveEvents();
                            }
                        }
                        return true;
                    }else{
                        // With no events left the baseline is emptied, and saveEvents then deletes
                        // the file without writing a new one.
                        if(oldEvents != null){
                            oldEvents.clear();
                        }

                        saveEvents();
                    }
                }
                return true;
            }
        });


        // The band reports the id of an event deleted on the band. Handling runs 3 s later on a
        // new Timer thread and removes the event locally, persists the shorter list and dismisses
        // the event's alert in the provider.
        BandCommand.REC_DELETE_CALENDAR_EVENT.registerCallback(new DataListener() {
            @Override
            public boolean onReceive(final long connectionId, int command, final byte[] data) {
                // after delete calendar event from band,
                // band will notify deleted eventId.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (eventLock) {
                            // Only a two-byte payload holding the event id is handled; any other
                            // length is ignored.
                            if (data.length == 2) {

                                int eventId = ByteUtil.getShort(data, 0);
                                Logger.info("CalendarTask", "receive delete eventId:" + eventId);
                                if (events == null) {
                                    return;
                                }
                                CalendarEvent removed = null;
                                for (CalendarEvent event : events) {
                                    if (event.eventId == eventId) {
                                        removed = event;
                                        break;
                                    }
                                }
                                // Ids that are not in the current list are ignored.
                                if (removed == null) {
                                    return;
                                }
                                events.remove(removed);
                                // The baseline gets a copy, so clearing one list leaves the other.
                                oldEvents = new ArrayList<>(events);
                                // SENT lets saveEvents rewrite the file with the reduced list, and
                                // saveEvents then sets the state back to NORMAL.
                                syncState = SYNC_STATE_SENT;
                                saveEvents();
                                // cancel this alert
                                ContentValues cv = new ContentValues();
                                // Marking the alert dismissed makes isAlertActive return false for
                                // this event, so later passes drop it while it is still a new
                                // (ADD) event.
                                cv.put(CalendarContract.CalendarAlerts.STATE, CalendarContract.CalendarAlerts.STATE_DISMISSED);
                                String where = CalendarContract.CalendarAlerts.EVENT_ID + " = ?";
                                String[] paras = new String[]{String.format("%d", eventId)};
                                Cursor cursor = CalendarSync.this.context.getContentResolver().query(CalendarContract.CalendarAlerts.CONTENT_URI, null, where, paras, null);
                                // Narrows the update to the event's first alert row by its _ID.
                                // With no alert row the update matches by event id instead.
                                if (cursor.moveToNext()) {
                                    int id = cursor.getInt(cursor.getColumnIndex(CalendarContract.CalendarAlerts._ID));
                                    where = CalendarContract.CalendarAlerts._ID + " =?";
                                    paras = new String[]{String.format("%d", id)};
                                }
                                cursor.close();

                                // Without WRITE_CALENDAR the provider is left unchanged, although
                                // the file has already been saved.
                                if (ActivityCompat.checkSelfPermission(CalendarSync.this.context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                try {
                                    CalendarSync.this.context.getContentResolver().update(CalendarContract.CalendarAlerts.CONTENT_URI, cv, where, paras);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                // Each notification gets its own Timer that runs the task once after 3000 ms.
                Timer timer = new Timer();
                timer.schedule(task, 3000);
                return false;
            }
        });

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        ReceiverUtil.registerAppReceiver(context, timeChangeReceiver, filter);
    }

    /**
     * After a new bind, the file is deleted (which also resets syncState) and the baseline is
     * dropped. The next pass then finds no saved events, sends the delete-all frame and sends
     * every event as new.
     */
    @Override
    public void onBindSuccess() {
        super.onBindSuccess();

        deleteFile();

        if(oldEvents!=null) {
            oldEvents.clear();
            oldEvents = null;
        }
    }

    /**
     * Watches alerts and events, descendants included, while connected. Dropping the baseline
     * keeps the first pass after a connect from being skipped as unchanged.
     */
    @Override
    public void onConnected() {
        super.onConnected();
        Log.i("CalendarTask", "onConnect: ");

        context.getContentResolver().registerContentObserver(
                CalendarContract.CalendarAlerts.CONTENT_URI, true, providerObserver);


        context.getContentResolver().registerContentObserver(
                CalendarContract.Events.CONTENT_URI, true, providerObserver);

        if(oldEvents!=null) {
            oldEvents.clear();
            oldEvents = null;
        }
    }

    @Override
    public void onDisconnect() {
        context.getContentResolver().unregisterContentObserver(providerObserver);
        super.onDisconnect();
    }

    /**
     * sendModifyEvents can block this thread for up to 75 s while it waits for an earlier pass to
     * finish.
     */
    @Override
    public void run() {
        update();
        sendModifyEvents();
    }

    @Override
    public void onDestroy() {
        context.unregisterReceiver(timeChangeReceiver);
        super.onDestroy();
    }
    // ============helper methods================

    private void sendAllEvents(){
        // Sends every event as SET_CALENDER with no pacing and no status changes; it does nothing
        // when events is null. GetListCallback calls it when the band's list reply has no data.
        synchronized (eventLock) {
            if(events==null){
                return;
            }
            for (CalendarEvent event : events) {
                byte[] b = event.toBytes();
                CommandManager.getInstance().sendCommandNoCallback(BandCommand.SET_CALENDER, b);
                Logger.infoBytes("CalendarTask SET_CALENDER", b);
            }
        }
    }
    /**
     * @return true if the event list is unchanged and nothing needs to be sent
     */
    boolean handleUpdateCalendar() {
        // With the reminder setting off, events becomes null and false is returned, so
        // sendModifyEvents goes on to clear the band.
        Logger.info("CalendarTask", "handleUpdateCalendar");
        if (!WatchSettings.getInstance(context).isCalendarReminder()) {
            Log.d("CalendarTask", "-------------------------> getCalendarEnabled is off");
            if (events != null) {
                events.clear();
                events = null;
            }
        } else {

            long startMillis;
            long endMillis;

            long currentMillis = System.currentTimeMillis();

            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTimeInMillis(currentMillis);
            // Calendar is lenient, so minute minus 3 rolls back across hours and days. Example:
            // 10:01:45 becomes a window start of 09:58:00.
            calendarStart.set(calendarStart.get(Calendar.YEAR),
                    calendarStart.get(Calendar.MONTH),
                    calendarStart.get(Calendar.DAY_OF_MONTH),
                    calendarStart.get(Calendar.HOUR_OF_DAY),
                    calendarStart.get(Calendar.MINUTE) - 3, 0);

            startMillis = calendarStart.getTimeInMillis();

            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(currentMillis);
            // Adding a month clamps to the target month's last day. Example: Jan 31 gives Feb 28
            // or 29.
            calendarEnd.add(Calendar.MONTH, 1);
            endMillis = calendarEnd.getTimeInMillis();
            List<CalendarEvent> allEvents = queryInstances(startMillis, endMillis, (maxItems ==0 ? 20 : maxItems));
            List<CalendarEvent> uniqueEvents = new ArrayList<>();
            List<CalendarEvent> stickHolidays = new ArrayList<>();
            // Each event starts as ADD. contains uses CalendarEvent.equals, which ignores eventId
            // and location. The first check runs before details are loaded, and the second catches
            // events that only look identical once title, rule and reminders are known.
            for (CalendarEvent event : allEvents) {
                event.syncStatus = CalendarEvent.SYNC_STATUS_ADD;
                if (uniqueEvents.contains(event)) {
                    continue;
                }
                loadEventDetails(event);
                loadReminders(event);
                if (uniqueEvents.contains(event)) {
                    continue;
                }
                uniqueEvents.add(event);
            }
            for (CalendarEvent event : uniqueEvents) {
                Log.i("CalendarTask", event.toString());
                // When the launcher package list contains the Google calendar app, an all-day
                // event whose start hour is 8 and which has a first reminder gets dtStart and
                // dtEnd moved to the start of their days through DateTimeUtil.
                if (event.allDay == 1 && AppProcessUtils.getLauncherPackageNames(context).contains("com.google.android.calendar")) {
                    if(DateTimeUtil.getHour(event.dtStart) == 8 && event.reminder1Minute != -1) {
                        event.dtStart = DateTimeUtil.getDayStartMillis(event.dtStart);
                        event.dtEnd = DateTimeUtil.getDayStartMillis(event.dtEnd);
                    }
                }
            }
            // With no baseline, a copy is stored and the pass goes on as a change.
            if(oldEvents == null){
                oldEvents = new ArrayList<>(uniqueEvents);
            } else {
                // An unchanged list means the same size and mutual containment under equals.
                // Example: a baseline of [A,B] and a new list of [B,A] is unchanged, so true is
                // returned and the stored events list is kept. On a change the baseline is not
                // refreshed here; the band callbacks refresh it.
                if(oldEvents.size()==uniqueEvents.size()
                        && oldEvents.containsAll(uniqueEvents)
                        && uniqueEvents.containsAll(oldEvents)){
                    Log.i("CalendarTask","eventlists the same");
                    return true;
                }
            }
            Log.i("CalendarTask","mOldEventList.size = "+oldEvents.size());

            // Clearing the old list cannot empty oldEvents, because oldEvents is always held as a
            // separate list object.
            if (events != null) {
                events.clear();
            }

            events = uniqueEvents;

        }
        return false;
    }

    /**
     * Fills reminder1Minute to reminder5Minute from the event's reminder rows in the order the
     * provider returns them; unused slots stay -1. reminderCount counts every row, so six rows
     * give a count of 6 with only five slots filled.
     */
    public void loadReminders(CalendarEvent event) {
        Log.d("CalendarTask", "Reminders------------->" );
        String[] projection = new String[]{
                CalendarContract.Reminders.EVENT_ID,
                CalendarContract.Reminders.MINUTES

        };

        ContentResolver cr = context.getContentResolver();

        String where = CalendarContract.Reminders.EVENT_ID + " = ?";
        String[] paras = new String[] { String.format("%d", event.eventId) };
        Cursor cursor = cr.query(CalendarContract.Reminders.CONTENT_URI,
                null,
                where,
                paras,
                null);
        int i = 0;
        while (cursor.moveToNext()) {
                Log.d("CalendarTask", "------------->" );

                switch (i) {
                    case 0:
                        event.reminder1Minute = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                        break;
                    case 1:
                        event.reminder2Minute = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                        break;
                    case 2:
                        event.reminder3Minute = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                        break;
                    case 3:
                        event.reminder4Minute = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                        break;
                    case 4:
                        event.reminder5Minute = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                        break;
                }
                i++;
        }
        event.reminderCount = i;
        cursor.close();
    }

    /**
     * Queries the Events row for event.eventId and copies time zone, flags, the encoded rule, text
     * fields and, when present, modifyTime into the event. Fields keep their previous values if no
     * row matches.
     */
    public void loadEventDetails(CalendarEvent event) {

        String[] projection = new String[] {
                CalendarContract.Events._ID,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.HAS_ALARM,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                modifyTimeName};
        ContentResolver cr = context.getContentResolver();
        String where = CalendarContract.Events._ID + " = ?";
        String[] paras = new String[] { String.format("%d", event.eventId) };
        Cursor cursor;
        cursor = cr.query(CalendarContract.Events.CONTENT_URI, null, where, paras, null);

        while (cursor.moveToNext()) {

            TimeZone tz = TimeZone.getTimeZone(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)));
            Log.d("CalendarTask","TimeZone   "+tz.getDisplayName(false,TimeZone.SHORT));
            // Offset at the current instant in whole hours, truncated toward zero. Example:
            // 19,800,000 ms (+5:30) gives 5.
            event.timeZoneOffset = tz.getOffset(System.currentTimeMillis())/1000/60/60;

            event.allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY));
            event.hasAlarm = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.HAS_ALARM));
            String rule = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.RRULE));
            // The rule is encoded against the instance start set by queryInstances, not the
            // event's own DTSTART column.
            byte[] temp = CalendarEvent.encodeRule(rule,event.dtStart);
            // The five encodeRule bytes are type, interval and three detail bytes.
            event.ruleType = temp[0];event.ruleInterval=temp[1];event.ruleDetail1=temp[2];event.ruleDetail2=temp[3];event.ruleDetail3=temp[4];
            event.title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            event.location = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
            event.description = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
            if(cursor.getColumnIndex(modifyTimeName)>0) {
                event.modifyTime = cursor.getLong(cursor.getColumnIndex(modifyTimeName));
            }
        }
        cursor.close();

    }

    /**
     * Returns true unless the event's first alert row has STATE_DISMISSED, so an event with no
     * alert rows counts as active.
     */
    private boolean isAlertActive(int id) {
        String[] projection = new String[] {
                CalendarContract.CalendarAlerts.EVENT_ID,
                CalendarContract.CalendarAlerts.STATE};
        ContentResolver cr = context.getContentResolver();
        String where = CalendarContract.CalendarAlerts.EVENT_ID + " = ?";
        String[] paras = new String[] { String.format("%d", id) };

        Cursor cursor;

        cursor = cr.query(CalendarContract.CalendarAlerts.CONTENT_URI,
                null,
                where,
                paras,
                null);
        boolean active = true;
        try{
            if( cursor!=null ){
                int alertCounts = cursor.getCount();
            }

            // only the first alert of the event is checked
            if (cursor.moveToNext()) {
                int eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.CalendarAlerts.EVENT_ID));
                int alertState = cursor.getInt(cursor.getColumnIndex(CalendarContract.CalendarAlerts.STATE));
                Log.i("CalendarTask","alertstate: "+alertState+","+id);
                if (alertState == CalendarContract.CalendarAlerts.STATE_DISMISSED)
                    active = false;
            }
        }finally {
            cursor.close();
        }

        return active;

    }

    /**
     * Queries the Instances table for the begin and end window, sorted by start day and then start
     * minute. It keeps only the first instance of each eventId, so a daily event yields one entry
     * with its earliest in-window start.
     */
    public List<CalendarEvent> queryInstances(long startMillis, long endMillis, int maxItem) {
        Log.d("CalendarTask", "Instances------------->" );
        Log.d("CalendarTask", "startMillis: "+ startMillis +",endMillis: " +
                endMillis+",maxItem: " + maxItem);
        List<CalendarEvent> events = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        CalendarEvent event;

        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();

        // Instances URIs take the begin and end millis as two appended path segments.
        ContentUris.appendId(uriBuilder, startMillis);
        ContentUris.appendId(uriBuilder, endMillis);

        String[] projection = {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.START_MINUTE,
                CalendarContract.Instances.END_MINUTE,
                CalendarContract.Instances.START_DAY,
                CalendarContract.Instances.END_DAY,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END
        };
        String order = CalendarContract.Instances.START_DAY + " ASC ," +
                CalendarContract.Instances.START_MINUTE + " ASC ";

        Cursor cursor = cr.query(uriBuilder.build(),
                null,
                null,
                null,
                order);

        // A null cursor gives an empty list.
        if (cursor == null)
            return events;

        while (cursor.moveToNext()) {
            event = new CalendarEvent();
            event.startMinute = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.START_MINUTE));
            event.endMinute = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.END_MINUTE));
            event.eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
            event.dtStart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN));
            event.dtEnd = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.END));
            // Instances that began before the window start but overlap it are skipped.
            if (event.dtStart < startMillis){
                continue;
            }
            // Starts that DateTimeUtil places before 2000 are skipped.
            if(DateTimeUtil.getYearSince2000(event.dtStart)< 0){
                Logger.info("CalendarTask", "event.dtStart <2000 not send ");
                continue;
            }

            boolean found = false;
            for (CalendarEvent e : events) {
                if (e.eventId == event.eventId) {
                    found = true;
                }
            }
            if (!found) {
                events.add(event);
            }
            // Stops reading once maxItem distinct events are collected.
            if (events.size() >= maxItem) {
                break;
            }

        }
        cursor.close();
        return events;

    }

    // ======================data callbacks==========================

    int syncState = SYNC_STATE_NORMAL;
    /**
     * syncState values: NORMAL is idle, SENDING means a pass or frame is being produced, and SENT
     * means frames are out and the sync-end answer or save is pending.
     */
    final static int SYNC_STATE_NORMAL = -1;
    final static int SYNC_STATE_SENDING = 0;
    final static int SYNC_STATE_SENT = 1;
    /**
     * One-shot 30-second reset of syncState to NORMAL, replaced by each startTimeout call and
     * cancelled when the band answers.
     */
    Timer timeoutTimer;

    /**
     * Guards timer and timerTask in startTimer and stopTimer.
     */
    private Object timerLock = new Object();

    /**
     * Runs one sync pass: waits for any earlier pass, rebuilds the event list, then sends deletes
     * and the first pending add or update, or clears the band when no events remain.
     */
    private void sendModifyEvents(){
        Logger.info("CalendarTask","sendModifyEvent: 0,"+syncState);

        int i =0;
        // Polls every 3 s, at most 25 times, i.e. about 75 s, then forces the state back to NORMAL
        // whether or not the earlier pass ended.
        while (syncState != SYNC_STATE_NORMAL){
            i ++;
            try {

                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i == 25) {
                break;
            }
        }
        syncState = SYNC_STATE_NORMAL;
        if (timeoutTimer != null){
            timeoutTimer.cancel();
        }

        synchronized (eventLock) {
            // Checked again under the lock, because a band callback may have changed the state
            // after the forced reset.
            if (syncState != SYNC_STATE_NORMAL) {
                return;
            }
            // SENDING makes sync-end answers that arrive during the rebuild return early.
            syncState = SYNC_STATE_SENDING;
            if(handleUpdateCalendar()){ //如果eventlist与之前的一样，不进行发送
                syncState = SYNC_STATE_NORMAL;
                return;
            }

            // If the band never answers, the state returns to NORMAL after 30 s.
            startTimeout("log1");

            // savedEvents now holds the persisted list, with each event marked ADD.
            loadEvents();
            if(events==null || events.size()==0) {
                // Saved ids are deleted one by one; with nothing saved, a single delete frame
                // carrying 99 is sent instead. Either way a sync-end frame with count 0 follows,
                // and its answer empties the baseline and deletes the file.
                if(savedEvents.size() >0) {
                    List<Integer> ids = new ArrayList<>();
                    for (CalendarEvent ev : savedEvents) {
                        ids.add(ev.eventId);
                        Logger.info("CalendarTask", "delete " + ev.eventId);
                    }
                    if (ids.size() > 0) {
                        // Frame layout: a count byte, then each id low byte first. Example: ids
                        // 258 and 5 give [2, 0x02, 0x01, 0x05, 0x00].
                        byte[] b = new byte[ids.size() * 2 + 1];
                        b[0] = (byte) ids.size();
                        int j = 0;
                        for (int n : ids) {
                            b[j + 1] = lowByte(n);
                            j += 2;
                            b[j] = highByte(n);
                        }
                        Logger.info("CalendarTask","DELETE_CALENDER  Count=" + ids.size());
                        Logger.debugBytes("CalendarTask",b, b.length);
                        CommandManager.getInstance().sendCommandNoCallback(BandCommand.DELETE_CALENDER_EVENT, b);
                    }
                }else{
                    Logger.debug("CalendarTask","sendModifyEvent:none event ");
                    byte[] b;
                    b = new byte[1];
                    b[0] = 99;
                    Logger.info("CalendarTask","DELETE_CALENDER  All");
                    Logger.debugBytes("CalendarTask",b, b.length);
                    CommandManager.getInstance().sendCommandNoCallback(BandCommand.DELETE_CALENDER_EVENT, b);
                }
                syncState = SYNC_STATE_SENT;
                byte[] b = new byte[1];
                b[0] = (byte) (events!=null?events.size():0);
                Log.i("CalendarTask","sync end");
                CommandManager.getInstance().sendCommandNoCallback(BandCommand.SYNC_END_CALENDER, b);
                startTimeout("log2");
                return;
            }
            if (events.size() > 0) {
                Logger.debug("CalendarTask","sendModifyEvent:mEventList size " + events.size());

                // Pairs a current and a saved event only when both are still ADD and share
                // eventId; eventId is checked here because equals ignores it. Equal content marks
                // both CHECKED, different content marks both UPDATE, and current events left as
                // ADD are new.
                if (savedEvents.size()>0){
                    Logger.debug("CalendarTask","sendModifyEvent:mEventFromFileList size " + savedEvents.size());
                    for(CalendarEvent event: events){
                        for (CalendarEvent eventFromFile: savedEvents){
                            if(eventFromFile.syncStatus == CalendarEvent.SYNC_STATUS_ADD && event.syncStatus == CalendarEvent.SYNC_STATUS_ADD){
                                 if (eventFromFile.eventId == event.eventId){
                                     if(eventFromFile.equals(event)){
                                         eventFromFile.syncStatus = CalendarEvent.SYNC_STATUS_CHECKED;
                                         event.syncStatus = CalendarEvent.SYNC_STATUS_CHECKED;
                                         Logger.debug("CalendarTask","it is equals " + event.eventId);
                                     }else{
                                         eventFromFile.syncStatus = CalendarEvent.SYNC_STATUS_UPDATE;
                                         event.syncStatus = CalendarEvent.SYNC_STATUS_UPDATE;
                                         Logger.debug("CalendarTask","should update " + event.eventId);
                                     }
                                 }
                            }

                        }
                    }
                }
                // Saved events still marked ADD have no current counterpart and are deleted on the
                // band. If nothing was saved, the delete-all frame (99) clears the band first. If
                // every saved event was matched, no delete frame is sent.
                if (savedEvents!=null && savedEvents.size()>0) {
                    List<Integer> ids = new ArrayList<>();
                    for (CalendarEvent ev : savedEvents) {
                        if (ev.syncStatus == CalendarEvent.SYNC_STATUS_ADD) {
                            ids.add(ev.eventId);
                            Logger.debug("CalendarTask", "send DELETE " + ev.eventId);
                        }
                    }
                    //delete not found
                    if (ids.size() > 0) {
                        byte[] b = new byte[ids.size() * 2 + 1];
                        b[0] = (byte) ids.size();
                        int j = 0;
                        for (int n : ids) {
                            b[j + 1] = lowByte(n);
                            j += 2;
                            b[j] = highByte(n);
                        }
                        Logger.verbose("CalendarTask","DELETE_CALENDER  Count=" + ids.size());
                        Logger.debugBytes("CalendarTask",b, b.length);
                        CommandManager.getInstance().sendCommandNoCallback(BandCommand.DELETE_CALENDER_EVENT, b);
                    }
                }else{
                    byte[] b;
                    b = new byte[1];
                    b[0] = 99;
                    Log.d("CalendarTask","DELETE_CALENDER  All");
                    Logger.debugBytes("CalendarTask",b,b.length);
                    CommandManager.getInstance().sendCommandNoCallback(BandCommand.DELETE_CALENDER_EVENT, b);
                }

                // Drops duplicates under equals, and drops new (ADD) events whose first alert is
                // dismissed; CHECKED and UPDATE events are kept whatever their alert state.
                List<CalendarEvent> list = new ArrayList<>();
                for (CalendarEvent event: events){
                    if (list.contains(event)){
                        continue;
                    }
                    if(event.syncStatus == CalendarEvent.SYNC_STATUS_ADD) {
                        if(!isAlertActive(event.eventId)) {
                            Logger.info("CalendarTask", "id: " + event.eventId + " overdue: ");
                            continue;
                        }
                    }
                    list.add(event);
                }
                events = list;

                // With nothing left to send, only the sync-end frame goes out, and its answer
                // saves the list.
                if (events!=null && events.size()>0){
                    sendEvents(events);
                }else{
                    syncState = SYNC_STATE_SENT;
                    byte[] b = new byte[1];
                    b[0] = (byte) (events!=null?events.size():0);
                    Log.i("CalendarTask","sync end");
                    CommandManager.getInstance().sendCommandNoCallback(BandCommand.SYNC_END_CALENDER, b);
                    startTimeout("log3");
                }

            }
        }
    }

    /**
     * Sends at most one frame: the first ADD or UPDATE event is marked SENDING, sent, and the walk
     * stops. The following sync-end frame carries the count of events that are neither ADD nor
     * UPDATE. Example: [CHECKED, ADD, ADD] sends the second event with count 2, and the next
     * answer leads to the third with count 3.
     */
    private void sendEvents(List<CalendarEvent> events){
        // SENDING while the frame is produced, so a sync-end answer arriving meanwhile returns
        // early.
        syncState = SYNC_STATE_SENDING;
        Iterator<CalendarEvent> it = events.iterator();
        while (it.hasNext()) {
            CalendarEvent event = it.next();
            switch (event.syncStatus) {
                case CalendarEvent.SYNC_STATUS_ADD:
                    Logger.info("CalendarTask", "Send ADD " + event.eventId);
                    event.syncStatus = CalendarEvent.SYNC_STATUS_SENDING;
                    byte[] b = event.toBytes();

                    CommandManager.getInstance().sendCommandNoCallback(BandCommand.ADD_CALENDER, b);
                    Logger.infoBytes("CalendarTask ADD_CALENDER", b);
                    break;
                case CalendarEvent.SYNC_STATUS_CHECKED:
                    Logger.info("CalendarTask", "Not Send  CHECKED " + event.eventId);
                    break;
                case CalendarEvent.SYNC_STATUS_UPDATE:
                    Logger.info("CalendarTask", "Send UPDATE " + event.eventId);
                    event.syncStatus = CalendarEvent.SYNC_STATUS_SENDING;
                    byte[] b1 = event.toBytes();
                    CommandManager.getInstance().sendCommandNoCallback(BandCommand.UPDATE_CALENDER, b1);
                    Logger.infoBytes("CalendarTask UPDATE_CALENDER", b1);
                    break;
                default:
                    Logger.info("CalendarTask", "Not Send UNKNOWN " + event.eventId);
                    break;
            }
            if (event.syncStatus == CalendarEvent.SYNC_STATUS_SENDING){
                break;
            }
        }
        // SENT lets the next sync-end answer continue the chain or save.
        syncState = SYNC_STATE_SENT;
        byte[] b = new byte[1];
        List<CalendarEvent> events1 = new ArrayList<>();
        for(CalendarEvent ev : events){
            if(ev.syncStatus != CalendarEvent.SYNC_STATUS_ADD && ev.syncStatus != CalendarEvent.SYNC_STATUS_UPDATE){
                events1.add(ev);
            }
        }
        b[0] = (byte) (events1!=null?events1.size():0);
        Log.i("CalendarTask","sendNewCalendar: size= "+b[0]);
        CommandManager.getInstance().sendCommandNoCallback(BandCommand.SYNC_END_CALENDER, b);
        startTimeout("log4");
    }

    /**
     * Cancels any earlier reset and schedules a single reset of syncState to NORMAL after 30000 ms
     * on a new Timer; info only appears in the log.
     */
    private void startTimeout(final String info){
        if (timeoutTimer != null){
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                Log.i("CalendarTask","time coming:"+info);
                syncState = SYNC_STATE_NORMAL;
            }
        };
        timeoutTimer.schedule(timeoutTask,30000);
    }

    /**
     * Resolved lazily through Logger.getFilePath on the first deleteFile or loadEvents call.
     */
    private String filePath = null;

    /**
     * Also resets syncState to NORMAL. saveEvents relies on this call to resolve filePath before
     * it opens the output stream.
     */
    private void deleteFile(){
        if (filePath == null){
            filePath = Logger.getFilePath("calendar.dat");
        }
        File f = new File(filePath);
        f.delete();
        syncState = SYNC_STATE_NORMAL;
        Logger.info("CalendarTask","deleteFile");

    }

    /**
     * Persists events only when syncState is SENT and does nothing otherwise. The old file is
     * deleted first, so an empty or null list leaves no file. The state ends at NORMAL even after
     * an IOException.
     */
    private void saveEvents(){
        synchronized (eventLock) {
            if(syncState == SYNC_STATE_SENT) {
                try {
                    deleteFile();
                    if (events != null && events.size() > 0) {
                        Logger.info("CalendarTask", "saveToFile");
                        FileOutputStream fis = new FileOutputStream(filePath);
                        ObjectOutputStream ois = new ObjectOutputStream(fis);


                        // Each event is written as a separate object, and loadEvents reads them
                        // back one by one until EOF.
                        for (CalendarEvent event : events) {
                            ois.writeObject(event);
                        }
                        ois.close();
                        fis.close();
                    }
                } catch (IOException e) {
                    Logger.errorWithCause("CalendarTask","eventSerialToFile ",e);
                }
                syncState = SYNC_STATE_NORMAL;
            }
        }
    }
    /**
     * Refills savedEvents from the file, reading at most 20 objects and stopping early at EOF or
     * an unknown class. Duplicates under equals are dropped and every survivor is marked ADD for
     * matching in sendModifyEvents.
     */
    private void loadEvents(){
        synchronized (eventLock) {
            List<CalendarEvent> events = new ArrayList<>();
            try {
                if (savedEvents != null) {
                    savedEvents.clear();
                } else {
                    savedEvents = new ArrayList<>();
                }
                if (filePath == null) {
                    filePath = Logger.getFilePath("calendar.dat");
                }
                File f = new File(filePath);
                if (f.exists()) {
                    FileInputStream fis = new FileInputStream(filePath);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    int i = 0;
                    while (i < 20) {
                        try {
                            CalendarEvent event = (CalendarEvent) ois.readObject();
                            events.add(event);
                            i++;
                        } catch (ClassNotFoundException | EOFException e) {
                            break;
                        }
                    }
                    ois.close();
                    fis.close();
                }


            } catch (EOFException e) {
                Logger.debug("CalendarTask","loadFromFile EOF");
            } catch (Exception e) {
                Logger.errorWithCause("CalendarTask","loadFromFile " + e.toString(), e);
                savedEvents.clear();
                events.clear();
                return;
            }
            for (CalendarEvent event : events) {
                if(savedEvents.contains(event)){
                    continue;
                }
                savedEvents.add(event);
            }
            for (CalendarEvent event : savedEvents) {
                event.syncStatus = CalendarEvent.SYNC_STATUS_ADD;
                Logger.debug("CalendarTask","loadFromFile " + event.toString());
            }
        }
    }

    /**
     * Handles the band's event list. A null payload resends every event. Otherwise each current
     * event, up to the item cap, is sent as SET_CALENDER when the band lacks it or its stored time
     * differs, and band ids with no current event are deleted.
     */
    class GetListCallback implements DataListener {
        @Override
        public boolean onReceive(long connectionId, int command, byte[] data) {
            if (data == null) {
                sendAllEvents();
                return false;
            }
            // Payload: a count byte, then 6 bytes per entry, a 2-byte id and a 4-byte time, both
            // low byte first. Example: a count of 3 needs at least 19 bytes.
            int total = data[0];
            if (data.length < 1 + total * 6) {
                Log.d("CalendarTask", "GetListCallback length not match");
                return false;
            }
            int[] ids = new int[total];
            int[] times = new int[total];
            boolean[] checked = new boolean[total];
            for (int i = 0, j = 1; i < total; ++i, j += 6) {
                // Example: entry bytes 0x05 0x00 give id 5.
                ids[i] = ((data[j + 1] << 8) & 0x0000ff00) | (data[j] & 0x000000ff);
                times[i] = ((data[j + 5] << 24) & 0xff000000) | ((data[j + 4] << 16) & 0x00ff0000) | ((data[j + 3] << 8) & 0x0000ff00) | (data[j + 2] & 0x000000ff);
                checked[i] = false;
            }
            synchronized (eventLock) {
                Log.d("CalendarTask", "\n--------------->>>mEventList.size = " + (events != null ? events.size() : "null"));
                int processed = 0;

                for (CalendarEvent event : events != null ? events : new ArrayList<CalendarEvent>()) {

                    Log.d("CalendarTask", "event id = " + event.eventId);

                    boolean found = false;

                    for (int j = 0; j < total; j++) {
                        if (event.eventId == ids[j]) {
                            // The (int) cast keeps the low 32 bits of modifyTime, the same bytes
                            // toBytes writes at 214 to 217. A modifyTime of 0 always resends.
                            if (event.modifyTime == 0 || (int) event.modifyTime != times[j]) {
                                // modifyTime different, To Set
                                byte[] b = event.toBytes();
                                Log.d("CalendarTask", "modifyTime different,To Set ID=" + event.eventId);
                                CommandManager.getInstance().sendCommandNoCallback(BandCommand.SET_CALENDER, b);
                            }
                            checked[j] = true;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // not found, To Set
                        byte[] b = event.toBytes();
                        Log.d("CalendarTask", "not found in getList, To Set ID=" + event.eventId);
                        CommandManager.getInstance().sendCommandNoCallback(BandCommand.SET_CALENDER, b);
                    }
                    // Stops after the cap (maxItems, or 20 when zero); later events are neither
                    // sent nor compared.
                    if(++processed >= (maxItems ==0 ? 20 :  maxItems)){
                        break;
                    }
                }

                //delete not found
                int[] notFound = new int[total];
                int count = 0;
                for (int i = 0; i < total; i++) {
                    if (!checked[i]) {
                        notFound[count] = ids[i];
                        count++;
                    }
                }
                if (count > 0) {
                    byte[] b = new byte[count * 2 + 1];
                    b[0] = (byte) count;
                    for (int i = 0, j = 0; i < count; i++) {
                        b[j + 1] = lowByte(notFound[i]);
                        j += 2;
                        b[j] = highByte(notFound[i]);
                    }
                    Log.d("CalendarTask", "DELETE_CALENDER  Count=" + count);
                    Logger.debugBytes("CalendarTask", b, b.length);
                    CommandManager.getInstance().sendCommandNoCallback(BandCommand.DELETE_CALENDER_EVENT, b);
                }
            }
            return false;
        }
    }

    /**
     * Registered for DELETE_CALENDER_EVENT replies; returns false and does nothing with the data.
     */
    class IgnoreDeleteCallback implements DataListener {
        @Override
        public boolean onReceive(long connectionId, int command, byte[] data) {
            return false;
        }
    }

    /**
     * Registered for SET_CALENDER replies; returns false and does nothing with the data.
     */
    class IgnoreSetCallback implements DataListener {
        @Override
        public boolean onReceive(long connectionId, int command, byte[] data) {
            return false;
        }
    }


    /**
     * Returns the byte of v at the given bit shift.
     */
    public static byte byteOfLong(long v, int s) {
        // Example: v = 0x12345678 and s = 8 give 0x56.
        return (byte) ((v >> s) & 0xffL);
    }

    /**
     * Example: 258 gives 0x02.
     */
    public static byte lowByte(int v) {
        return (byte) (v & 0xff);
    }

    /**
     * Unsigned shift, so -1 gives 0xFF just as lowByte does; an unused reminder of -1 is sent as
     * 0xFF 0xFF.
     */
    public static byte highByte(int v) {
        return (byte) ((v >>> 8) & 0xff);
    }

    /**
     * The data format of a calendar event sent to the band
     */
    public static class CalendarEvent implements Serializable,Comparable {

        /**
         * ADD means not yet on the band or not yet matched, CHECKED means in step, UPDATE means
         * changed, and SENDING means the frame is out and awaits the sync-end answer.
         */
        public static final int SYNC_STATUS_ADD =0;
        public static final int SYNC_STATUS_CHECKED=1;
        public static final int SYNC_STATUS_UPDATE=3;
        public static final int SYNC_STATUS_SENDING =5;

        /**
         * Serialized with the event, but loadEvents overwrites it with ADD on reading.
         */
        public int syncStatus;
        /**
         * Copied from the Instances START_MINUTE and END_MINUTE columns and sent as two bytes
         * each.
         */
        public int startMinute;
        public int endMinute;
        public int eventId;
        public String title;
        public String description;
        public String location;
        /**
         * Whole hours, sent as one signed byte.
         */
        public int timeZoneOffset;
        public int allDay;
        public int hasAlarm;
        private byte ruleType;
        private byte ruleInterval;
        private byte ruleDetail1;
        private byte ruleDetail2;
        private byte ruleDetail3;

        /**
         * -1 marks a reminder slot with no reminder row.
         */
        public int reminder1Minute=-1;
        public int reminder2Minute=-1;
        public int reminder3Minute=-1;
        public int reminder4Minute=-1;
        public int reminder5Minute=-1;
        /**
         * Stays 0 when the provider has no such column; GetListCallback treats 0 as always resend.
         */
        public long modifyTime = 0;
        /**
         * Begin and end of the queried instance in epoch millis. handleUpdateCalendar may move
         * them to day start for all-day events.
         */
        public long dtStart;
        public long dtEnd;
        public int reminderCount =0;

        /**
         * Compares content only: eventId, location, modifyTime and syncStatus are left out, and
         * two null titles or descriptions count as equal. The list contains and containsAll calls
         * in the sync code rely on this comparison.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o instanceof CalendarEvent) {
                CalendarEvent e = (CalendarEvent) o;
                return (title == null ? (title == e.title) : title.equals(e.title))
                        && dtStart == e.dtStart
                        && dtEnd == e.dtEnd
                        && endMinute == e.endMinute
                        && startMinute == e.startMinute
                        && timeZoneOffset == e.timeZoneOffset
                        && allDay == e.allDay
                        && hasAlarm == e.hasAlarm
                        && ruleType == e.ruleType
                        && ruleInterval == e.ruleInterval
                        && ruleDetail1 == e.ruleDetail1
                        && ruleDetail2 == e.ruleDetail2
                        && ruleDetail3 == e.ruleDetail3
                        && reminderCount == e.reminderCount
                        && reminder5Minute == e.reminder5Minute
                        && reminder4Minute == e.reminder4Minute
                        && reminder3Minute == e.reminder3Minute
                        && reminder2Minute == e.reminder2Minute
                        && reminder1Minute == e.reminder1Minute
                        && (description == null ? (description == e.description) : description.equals(e.description))
                        ;
            }
            return false;
        }

        /**
         * Builds the fixed 234-byte frame: id at 0–1, title at 2–51, location at 52–101,
         * description at 102–201, start and end dates at 202–207, minutes at 208–211, offset at
         * 212, flags at 213, modifyTime at 214–217, rule at 218–222, reminder count at 223 and
         * five reminders at 224–233. Multi-byte values go low byte first and unused text bytes
         * stay zero.
         */
        public byte[] toBytes() {

            Log.d("CalendarTask", "Calendar get buf from system");
            Logger.verbose("CalendarTask","startMinute :"+startMinute +
                    "endMinute :"+endMinute);
            byte[] b = new byte[234];
            b[0] = lowByte(eventId);
            b[1] = highByte(eventId);
            // The title is truncated for the frame only and the field keeps its text. At most 50
            // bytes are copied whatever the encoded length is.
            byte[] temp = title != null ? StringUtil.truncateWithEllipsis(title, 50).getBytes() : new byte[0];
            System.arraycopy(temp, 0, b, 2, temp.length < 50 ? temp.length : 50);
            // Location is not shortened first; only its first 50 encoded bytes are copied.
            temp = location != null ? (location.getBytes()) : new byte[0];
            System.arraycopy(temp, 0, b, 52, temp.length < 50 ? temp.length : 50);

            // Unlike title, the description field itself is overwritten with the shortened text,
            // so later equals checks see the shortened value.
            temp = description != null ? (description = StringUtil.truncateWithEllipsis(description, 100)).getBytes() : new byte[0];
            System.arraycopy(temp, 0, b, 102, temp.length < 100 ? temp.length : 100);

            // One byte each for year, month and day of dtStart and of dtEnd, as returned by
            // DateTimeUtil.
            b[202] = (byte) DateTimeUtil.getYearSince2000(dtStart);
            b[203] = (byte) DateTimeUtil.getMonthValue(dtStart);
            b[204] = (byte) DateTimeUtil.getDay(dtStart);
            b[205] = (byte) DateTimeUtil.getYearSince2000(dtEnd);
            b[206] = (byte) DateTimeUtil.getMonthValue(dtEnd);
            b[207] = (byte) DateTimeUtil.getDay(dtEnd);

            Logger.verbose("CalendarTask","dtStart year :"+DateTimeUtil.getYearSince2000(dtStart) +
                    "dtStart month :"+DateTimeUtil.getMonthValue(dtStart)+
                    "dtStart day :"+DateTimeUtil.getDay(dtEnd));

            b[208] = lowByte(startMinute);
            b[209] = highByte(startMinute);
            b[210] = lowByte(endMinute);
            b[211] = highByte(endMinute);
            b[212] = (byte) timeZoneOffset;

            // Bit 0 is allDay and bit 1 is hasAlarm. Example: both set gives 0x03.
            byte flags = (byte) (allDay == 1 ? 1 : 0);
            flags |= (hasAlarm == 1 ? 1 : 0) << 1;
            b[213] = flags;

            // Only the low four bytes of modifyTime are sent, low byte first.
            b[214] = byteOfLong(modifyTime, 0);
            b[215] = byteOfLong(modifyTime, 8);
            b[216] = byteOfLong(modifyTime, 16);
            b[217] = byteOfLong(modifyTime, 24);
            b[218] = ruleType;
            b[219] = ruleInterval;
            b[220] = ruleDetail1;
            b[221] = ruleDetail2;
            b[222] = ruleDetail3;
            b[223] = (byte) reminderCount;
            b[224] = lowByte(reminder1Minute);
            b[225] = highByte(reminder1Minute);
            b[226] = lowByte(reminder2Minute);
            b[227] = highByte(reminder2Minute);
            b[228] = lowByte(reminder3Minute);
            b[229] = highByte(reminder3Minute);
            b[230] = lowByte(reminder4Minute);
            b[231] = highByte(reminder4Minute);
            b[232] = lowByte(reminder5Minute);
            b[233] = highByte(reminder5Minute);

            Logger.verbose("CalendarTask","eventTimeZone :" + timeZoneOffset +
                     "modifyTime :" + modifyTime +
                     "ruleType :" + ruleType);
            return b;
        }

        @Override
        public String toString() {
            return "Event{" +
                    "title='" + title + '\'' +
                    ", eventLocation='" + location + '\'' +
                    ", description='" + description + '\'' +
                    ", eventId=" + eventId +
                    ", eventTimeZone=" + timeZoneOffset +
                    ", allDay=" + allDay +
                    ", hasAlarm=" + hasAlarm +
                    ", dtStart=" + dtStart +
                    ", dtEnd=" + dtEnd +
                    ", startMinute=" + startMinute +
                    ", endMinute=" + endMinute +
                    ", reminder1Minute=" + reminder1Minute +
                    ", reminder2Minute=" + reminder2Minute +
                    ", reminder3Minute=" + reminder3Minute +
                    ", reminder4Minute=" + reminder4Minute +
                    ", reminder5Minute=" + reminder5Minute +
                    ", modifyTime=" + modifyTime +
                    ", mReminderMinuteCount=" + reminderCount +
                    ", ruleType=" + ruleType +
                    '}';
        }

        /**
         * Read the INTERVAL value of a recurrence rule
         *
         * @param rule to check
         * @return interval, 1 if missing or invalid
         */
        public static byte getInterval(String rule) {
            // Takes the text after the '=' that follows INTERVAL, up to the next ';' or the end of
            // the rule. Example: "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO" gives 2. The value is cast to a
            // byte, so 300 gives 44, and non-numeric text falls to the catch and returns 1.
            try {
                if (rule != null && rule.contains("INTERVAL")) {
                    int s = rule.indexOf("=", rule.indexOf("INTERVAL")) + 1;
                    int e = rule.indexOf(";", s);
                    if (e < 0) e = rule.length();
                    if (e > s && e <= rule.length()) {
                        return (byte) (int) Integer.valueOf(rule.substring(s, e));
                    }
                    Logger.error("CalendarTask", "getINTERVAL error s=" + s + " e=" + e + " rule.length=" + rule.length());
                    return 1;
                }
            }catch (Exception e){
                Logger.warn("CalendarTask", "getINTERVAL rule=" + rule, e);
            }
            return 1;
        }

        /**
         * encode recurrence rule into type, interval and detail bytes
         *
         * @param rule to check
         * @param dtstart to check
         */
        public static byte[] encodeRule(String rule , long dtstart) {
            // Byte 0 is the type: 0 none, 1 daily, 2 weekly, 3 monthly by weekday, 4 monthly by
            // date, 5 yearly. Byte 1 is the interval and bytes 2 and 3 are details; a null,
            // "null", empty or unrecognised rule leaves all five bytes 0.
            byte b[] = new byte[5];
            // parse repeat type
            if (rule != null && !rule.equals("null") && !rule.equals("")) {
                if (rule.contains("WEEKLY")) {
                    b[0] = 2;
                    b[1] = getInterval(rule);
                    if(rule.contains("BYDAY")){
                        String byDay = rule.substring(rule.indexOf("BYDAY"));
                        // Weekday bitmask with Monday at 0x02 up to Sunday at 0x80. Example:
                        // BYDAY=MO,WE,FR gives 0x2A.
                        if (byDay.contains("MO")) b[2] |= 0x02;
                        if (byDay.contains("TU")) b[2] |= 0x04;
                        if (byDay.contains("WE")) b[2] |= 0x08;
                        if (byDay.contains("TH")) b[2] |= 0x10;
                        if (byDay.contains("FR")) b[2] |= 0x20;
                        if (byDay.contains("SA")) b[2] |= 0x40;
                        if (byDay.contains("SU")) b[2] |= 0x80;
                    }

                } else if (rule.contains("MONTHLY")) {
                    if(rule.contains("BYDAY")) {
                        b[0] = 3;
                        b[1] = getInterval(rule);
                        if (rule.contains("BYDAY")) {
                            String s = rule.substring(rule.indexOf("BYDAY"));
                            // Only the BYDAY part up to the next ';' is inspected. Byte 3 gets the
                            // first weekday found in MO-to-SU order as 1–7, and byte 2 gets the
                            // first digit 1–5 found. Example: BYDAY=2TU gives byte 2 = 2 and byte
                            // 3 = 2.
                            if (s.indexOf(";") > 0) s = s.substring(0, s.indexOf(";"));
                            if (s.contains("MO")) b[3] = 1;
                            else if (s.contains("TU")) b[3] = 2;
                            else if (s.contains("WE")) b[3] = 3;
                            else if (s.contains("TH")) b[3] = 4;
                            else if (s.contains("FR")) b[3] = 5;
                            else if (s.contains("SA")) b[3] |= 6;
                            else if (s.contains("SU")) b[3] = 7;
                            if (s.contains("1")) b[2] = 1;
                            else if (s.contains("2")) b[2] = 2;
                            else if (s.contains("3")) b[2] = 3;
                            else if (s.contains("4")) b[2] = 4;
                            else if (s.contains("5")) b[2] = 5;
                        }
                    }else{
                        // Monthly rules without BYDAY send the day of month of dtstart in byte 2.
                        b[0] = 4;
                        b[1] = getInterval(rule);
                        b[2] = (byte) DateTimeUtil.getDay(dtstart);
                    }
                } else if (rule.contains("YEARLY")) {
                    b[0] = 5;
                    b[1] = getInterval(rule);
                } else if (rule.contains("DAILY")) {
                    b[0] = 1;
                    b[1] = getInterval(rule);
                }
            } else {
                b[0] = 0;
            }
            Log.d("CalendarTask", String.format("rule:"+rule+"=%04X",b[0]));
            return b;
        }

        /**
         * Orders events by eventId; any other object compares as -1.
         */
        @Override
        public int compareTo(Object another) {
            if(another instanceof CalendarEvent){
                CalendarEvent event = (CalendarEvent) another;
                return Integer.valueOf(this.eventId).compareTo(event.eventId);
            }
            return -1;
        }




    }

    /**
     * new Handler() binds to the looper of the thread that constructs CalendarSync, so that thread
     * needs a Looper; change callbacks are delivered on it.
     */
    private class ProviderObserver extends ContentObserver {
        public ProviderObserver() {
            super(new Handler());
        }

        /**
         * Every provider change, self-made ones included, calls notifyChanged; an exception from
         * it is logged and not rethrown.
         */
        @Override
        public void onChange(boolean selfChange) {
            Logger.info("CalendarTask","Service ContentObserver received notification");
            try {
                notifyChanged();
            }catch (Exception e){
                Logger.warn("CalendarTask", "ProviderContentObserver onChange", e);
            }
        }
    }


}
