package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleContext;

/**
 * Provides log abilities for DB. Contains reference to the <code>Log</code> object that is used
 * for logging.
 */
public class LogRef {
  /**
   * Timing messages logged before the Log exists are buffered, twenty at most, and flushed on the
   * first call with a log.
   */
  static volatile Log log;
  static String[] msgPrefixes = new String[20];
  static String[] msgs = new String[20];
  static int count = 0;

  static void timeLog(String prefix) {
    timeLog(prefix, DBActivator.time, log);
  }

  /**
   * time[0] holds the last tick and time[1] the one before, so each message is the elapsed ticks
   * since the previous call.
   */
  static void timeLog(String prefix, long[] time, Log log) {
    time[1] = time[0];
    String msg = String.valueOf((time[0] = Time.getTick()) - time[1]);
    if (log == null) {
      msgPrefixes[count] = prefix;
      // A twenty-first message before the log is set overflows the array.
      msgs[count++] = msg;
    } else {
      if (msgPrefixes != null) {
        for (int i = 0; i < count; i++) {
          log.measure(msgPrefixes[i] + ": " + msgs[i]);
        }
        msgPrefixes = new String[20];
        msgs = new String[20];
        count = 0;
      }
      log.measure(prefix + ": " + msg);
    }
  }

  /**
   * Double-checked lookup, synchronized on this class object so only one Log is created, and
   * shared only once it is set up.
   */
  static Log getLog(BundleContext bc) {
    if (log == null) {
      synchronized (LogRef.class) {
        if (log == null) {
          Log created = new Log(bc, false);
          if (DBActivator.getBoolean("mbs.db.console",
                              DBActivator.sysprops)) {
            // Level 4 printing or logging is enabled only by the mbs.db.console or mbs.db.debug
            // properties.
            created.setPrintLevel(4);
          }
          if (DBActivator.getBoolean("mbs.db.debug",
                              DBActivator.sysprops)) {
            created.setLogLevel(4);
          }
          log = created;
        }
      }
    }
    return log;
  }

  static void free() {
    if (log != null) {
      log.close();
      log = null;
    }
    DBActivator.time = null;
  }
}
