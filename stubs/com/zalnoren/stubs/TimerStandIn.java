package com.zalnoren.stubs;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Stand-in for the maker's Timer service: calls listener.timer(event) once, on a thread of its
 * own, ms after addNotifyListener; removeListener drops the listener's pending calls.
 */
class TimerStandIn implements Timer {
  private final java.util.Timer thread = new java.util.Timer("Timer stand-in", true);
  private final Map pending = new HashMap();

  public synchronized void addNotifyListener(final TimerListener listener, int priority, int type, long ms, final int event) {
    TimerTask task = new TimerTask() {
      public void run() {
        if (forget(listener, this)) {
          listener.timer(event);
        }
      }
    };
    List tasks = (List) pending.get(listener);
    if (tasks == null) {
      pending.put(listener, tasks = new ArrayList(2));
    }
    tasks.add(task);
    thread.schedule(task, ms);
  }

  public synchronized void removeListener(TimerListener listener, int event) {
    List tasks = (List) pending.remove(listener);
    for (int i = 0; tasks != null && i < tasks.size(); i++) {
      ((TimerTask) tasks.get(i)).cancel();
    }
  }

  private synchronized boolean forget(TimerListener listener, TimerTask task) {
    List tasks = (List) pending.get(listener);
    if (tasks == null || !tasks.remove(task)) {
      return false;
    }
    if (tasks.isEmpty()) {
      pending.remove(listener);
    }
    return true;
  }

  void stop() {
    thread.cancel();
  }
}
