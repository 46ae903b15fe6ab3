package com.zalnoren.util.timer;

/**
 * Stand-in for the maker's Timer service: notifies a listener once, ms after it was added.
 */
public interface Timer {
  void addNotifyListener(TimerListener listener, int priority, int type, long ms, int event);

  void removeListener(TimerListener listener, int event);
}
