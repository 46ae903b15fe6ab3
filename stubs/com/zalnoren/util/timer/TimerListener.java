package com.zalnoren.util.timer;

/**
 * Stand-in for the maker's TimerListener: called by the Timer with the event it was added for.
 */
public interface TimerListener {
  void timer(int event);
}
