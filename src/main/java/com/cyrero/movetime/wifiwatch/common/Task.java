/*
 * Base class for background jobs tied to watch types through a bitmask. A task becomes usable once
 * create matches its mask and sets context, and becomes connected when onConnect matches. Its
 * update scheduling depends on four fields read under lock: dirty, changedTime, lastUpdateTime and
 * tryCount. notifyChanged and needUpdate post changedWhat to the handler set by setChangedHandler
 * so that an owner can rescan, and promote clears dirty after a successful run. Subclasses supply
 * run and may override the lifecycle hooks.
 */
package com.cyrero.movetime.wifiwatch.common;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdService;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public abstract class Task implements Runnable {

    protected Context context = null;
    private Handler changedHandler;
    /**
     * Bitmask matched against watch types with bitwise AND, except that create with exactly 65535
     * requires an equal value.
     */
    private int watchType = 0;
    private int connectedWatchType = 0;
    private long lastUpdateTime;
    private long changedTime;
    /**
     * Counts update calls since notifyChanged last reset it; once it exceeds 3, needUpdate returns
     * false.
     */
    private int tryCount = 0;
    protected Object lock = new Object();
    private int changedWhat = -1;
    protected int state;
    /**
     * Set by reset and notifyChanged; cleared only by promote.
     */
    private boolean dirty;


    public Task() {
        // reset sets lastUpdateTime to 0 and changedTime to now, so a new task is due as soon as
        // it is created.
        reset();
        state = 0;
    }

    public boolean isCreated() {
        return context != null;
    }


    public boolean create(Context context, int watchType) {
        // Example: a task with mask 3 and create(ctx, 2) matches because 3 & 2 is nonzero. A task
        // with mask 3 and create(ctx, 65535) does not match, since 3 != 65535. A task with mask 6
        // and create(ctx, 1) does not match either, since 6 & 1 is 0.
        boolean match = watchType == 65535 ? this.watchType == watchType : ((this.watchType & watchType) > 0);
        Logger.verbose("P-TaskTag", "Task[create][" + this + "] to create " + watchType + " ," + match);
        if (match) {
            // onCreate runs only once; true is returned only when it actually ran.
            if (this.context == null) {
                onCreate(context);
                return true;
            } else {
                Logger.verbose("P-TaskTag", "Task create[" + this + "] onCreate not run,it has created ");
            }
        } else {
            Logger.verbose("P-TaskTag", "Task create[" + this + "] onCreate not run. mWatchType=" + this.watchType + " , watchType=" + watchType);
        }
        return false;
    }

    protected void onCreate(Context context) {
        Logger.verbose("P-TaskTag", "Task[onCreate][" + this + "] " + watchType + " " + context);
        // isCreated, needUpdate and destroy all read context, and only this base method sets it,
        // so overrides need to call through here.
        this.context = context;
    }

    public Task setWatchType(final int watchType) {
        this.watchType = watchType;
        return this;
    }


    public int getWatchType() {
        return watchType;
    }


    public int getConnectedWatchType() {
        return connectedWatchType;
    }


    public boolean isConnected() {
        return state == 1;
    }


    public void onBindSuccess() {
        Logger.verbose("P-TaskTag", "Task[onBindSuccess][" + this + "] ");
    }


    public void onConnect(int watchType) {
        // Recorded whether or not the mask matches. Example: mask 6 with onConnect(4) connects,
        // while mask 3 with onConnect(4) only records the type.
        connectedWatchType = watchType;
        if ((this.watchType & watchType) != 0) {
            onConnected();
        } else {
            Logger.verbose("P-TaskTag", "Task onConnect[" + this + "] not run. mWatchType=" + this.watchType + " , watchType=" + watchType);
        }
    }


    protected void onConnected() {
        state = 1;
        Logger.verbose("P-TaskTag", "Task[onConnect][" + this + "]" + watchType + " ");
        // state is set to 1 first, so notifyChanged can post the change message.
        notifyChanged();
    }


    public void onDisconnect() {
        // Sets the state whatever the watch type is, and posts nothing.
        state = 0;
        Logger.verbose("P-TaskTag", "Task[onDisconnect][" + this + "]" + watchType + " ");
    }

    public void setChangedHandler(Handler handler, int what) {
        changedHandler = handler;
        changedWhat = what;
        Logger.info("P-TaskTag", "Task[setChangedHandler][" + this + "] ");
    }


    /**
     * Clearing the handler turns postCallback and removeCallback into no-ops, and clearing context
     * makes isCreated false, so create can run again.
     */
    protected void onDestroy() {
        Logger.info("P-TaskTag", "Task[onDestroy][" + this + "]" + watchType + " " + context);
        changedHandler = null;
        changedWhat = -1;
        context = null;
    }

    public void destroy(Context context, int watchType) {
        // Requires a shared mask bit and the very same Context reference, compared with ==.
        if ((this.watchType & watchType) != 0 && context == this.context) {
            if (this.context != null) {
                onDestroy();
            }
        } else {
            Logger.verbose("P-TaskTag", "Task onDestroy[" + this + "] not run. mWatchType=" + this.watchType + " , watchType=" + watchType + ";Context:" + this.context + "," + context);
        }
    }


    public void reset() {
        lastUpdateTime = 0;
        changedTime = SystemClock.uptimeMillis();
        dirty = true;

        Logger.info("P-TaskTag", "Task[reset][" + this + "] ");
    }


    /**
     * Moves lastUpdateTime to now without counting an attempt, so needUpdate stays false until a
     * later change or until 20 s pass.
     */
    public void touch() {
        synchronized (lock) {
            lastUpdateTime = SystemClock.uptimeMillis();
        }
    }


    /**
     * Counts an attempt; three more calls without a notifyChanged stop needUpdate from returning
     * true.
     */
    public void update() {
        synchronized (lock) {
            tryCount += 1;
            lastUpdateTime = SystemClock.uptimeMillis();
            Logger.debug("P-TaskTag", "Task[update][" + this + "] at mTimeChanged=" + changedTime + ",mTimeUpdate=" + lastUpdateTime + ",tryCount=" + tryCount + " ");
        }
    }


    public void notifyChanged() {
        synchronized (lock) {
            // While the task is still dirty and tryCount is at most 3, only changedTime is
            // refreshed (and only when connected), with no message. A clean task, or one past
            // three attempts, goes to the else branch, which marks it dirty, posts changedWhat if
            // connected and resets tryCount to 0.
            if (dirty && tryCount <= 3) {
                Logger.debug("P-TaskTag", "Task[changed][" + this + "] do changed ,already changed  mDirty=" + dirty + ",tryCount=" + tryCount + " ");
                if (state == 1) {
                    Logger.debug("P-TaskTag", "dirtry is true must be false");
                    changedTime = SystemClock.uptimeMillis();
                }

            } else {
                changedTime = SystemClock.uptimeMillis();
                dirty = true;
                if (state == 1 && changedHandler != null && changedWhat != -1) {
                    changedHandler.sendEmptyMessage(changedWhat);
                    Logger.debug("P-TaskTag", "Task[changed][" + this + "]" + watchType + " at " + changedTime + ",tryCount=" + tryCount + " ");
                } else {

                    Log.i("P-TaskTag", "changed: " + state + "," + changedHandler + "," + changedWhat + "");
                    Logger.debug("P-TaskTag", "Task[changed][" + this + "] do changed ,mState=" + state + "," + changedHandler + "," + changedWhat + ",tryCount=" + tryCount + " ");
                }
                tryCount = 0;
            }
        }
    }


    public boolean needUpdate() {
        synchronized (lock) {
            if (context == null) {
                return false;
            }
            if (tryCount > 3) {
                return false;
            }

            boolean needUpdate = false;
            // Parsed as (dirty && idle > 20000 ms) || changedTime > lastUpdateTime. Example: a
            // dirty task last updated 25000 ms ago is due, and so is a clean task whose change
            // came after its last update.
            if (dirty && (SystemClock.uptimeMillis() - lastUpdateTime) > 20000 || changedTime > lastUpdateTime) {
                needUpdate = true;
            }
            // A task that is dirty but not yet due schedules its own recheck while connected: 10 s
            // later when screenState is nonzero, 30 s later when it is 0.
            if (!needUpdate && dirty && state == 1 && changedHandler != null && changedWhat != -1) {
                if (BleCmdService.screenState != 0) {
                    changedHandler.sendEmptyMessageDelayed(changedWhat, 10000);// 10 seconds later
                } else {
                    changedHandler.sendEmptyMessageDelayed(changedWhat, 30000);// 30 seconds later
                }

            }
            if (dirty) {
                Logger.debug("P-TaskTag", "Task[needUpdate][" + this + "] run=" + needUpdate + ", " + dirty + ", " + changedTime + ">?" + lastUpdateTime + ", now=" + SystemClock.uptimeMillis() + " ");
            }
            return needUpdate;
        }
    }


    public void promote() {
        synchronized (lock) {
            // A change recorded during the run leaves changedTime after lastUpdateTime, which
            // keeps the task dirty for the next scan.
            if (changedTime <= lastUpdateTime) {
                dirty = false;
                Logger.info("P-TaskTag", "Task[promote][" + this + "]");
            }
        }
    }


    /**
     * Acts on changedHandler, so nothing happens before setChangedHandler or after onDestroy.
     */
    public void removeCallback(Runnable callback) {
        if (changedHandler != null) {
            changedHandler.removeCallbacks(callback);
        }
    }

    public void postCallback(Runnable callback, int delay) {
        if (changedHandler != null) {
            changedHandler.postDelayed(callback, delay);
        }
    }


    public int getPriority() {
        return 0;
    }

}
