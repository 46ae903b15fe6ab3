package com.zalnoren.util.time;

/**
 * Stand-in for the maker's Time: the tick is the current time in milliseconds.
 */
public class Time {
  public static long getTick() {
    return System.currentTimeMillis();
  }
}
