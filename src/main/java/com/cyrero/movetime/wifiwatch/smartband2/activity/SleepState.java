package com.cyrero.movetime.wifiwatch.smartband2.activity;

import android.graphics.Color;

/**
   * Sleep states with their codes.
   * <ul>
   * <li> <b>DEEP , LIGHT , AWAKE</b> count as sleep</li>
   * <li> <b>START_SLEEP , END_SLEEP, IDLE_SLEEP</b> mark the start, the end
   * and idle time of a sleep</li>
   * </ul>
   */
  public enum SleepState {

    /*
     * Indicates value of sleep sample that user just start sleep
     * */
    START_SLEEP(4, false),
    /*
     * Indicates value of sleep sample that user is deep in sleep now
     * */
    DEEP(1, true),
    /*
     * Indicates value of sleep sample that user is light in sleep now
     * */
    LIGHT(2, true),
    /*
     * Indicates value of sleep sample that user is awake now
     * */
    AWAKE(3, true),

    /*
     * Indicates value of sleep sample that user just end sleep
     * */
    END_SLEEP(5, false),

    /*
     * Indicates value of sleep sample that user is idle
     * */
    IDLE_SLEEP(6, false),;

    private int code = 0;

    /**
     * Always true, so isAvailable never filters anything out in fromName.
     */
    private final boolean valid = true;
    /*
     * whether the state should count the whole time of sleep
     */
    private final boolean countsAsSleep;

    private SleepState(int code, boolean countsAsSleep) {
      this.code = code;
      this.countsAsSleep = countsAsSleep;
    }

    public boolean isCountedAsSleep() {
      return countsAsSleep;
    }

    public boolean isAvailable() {
      return valid;
    }

    /**
     * Returns null for an unknown code.
     */
    public static SleepState fromCode(int code) {
      for (SleepState state : SleepState.values()) {
        if (state.getCode() == code) {
          return state;
        }
      }
      return null;
    }

    public int getCode() {
      return code;
    }

    /**
     * Uses the same codes as the constructor arguments, so it agrees with fromCode; 0 and every
     * other byte give null.
     */
    public static SleepState fromByte(byte value) {
      switch (value) {
      case 1:
        return SleepState.DEEP;
      case 2:
        return SleepState.LIGHT;
      case 3:
        return SleepState.AWAKE;
      case 4:
        return SleepState.START_SLEEP;
      case 5:
        return SleepState.END_SLEEP;
      case 6:
        return SleepState.IDLE_SLEEP;
      case 0:
        return null;
      default:
        return null;
      }
    }

    /**
     * Return the display color of this {@link SleepState}.
     */
    public int getColor() {
      // Only DEEP, LIGHT and AWAKE get a color; START_SLEEP, END_SLEEP and IDLE_SLEEP stay black.
      int color = Color.BLACK;
      switch (this) {
      case DEEP:
        color = Color.argb(255, 203, 112, 241);
        break;
      case LIGHT:
        color = Color.argb(255, 224, 149, 255);
        break;
      case AWAKE:
        color = Color.argb(255, 237, 195, 255);
        break;
      }
      return color;
    }

    public static SleepState fromName(String name) {
      for (SleepState sleepState : values()) {
        // The input is uppercased with the default locale before an exact name compare; a null
        // name throws NullPointerException.
        if (sleepState.isAvailable() && sleepState.name().equals(name.toUpperCase())) {
          return sleepState;
        }
      }
      return null;
    }
  }
