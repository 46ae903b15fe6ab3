package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the maker's Log: prints to the console each message at or under the print level
 * (1 error and fault, 2 warning, 3 info and measure, 4 debug) with its throwable. There is no log
 * service here, so a log level set higher than the print level prints those messages too.
 */
public class Log {
  private int printLevel = 2;
  private int logLevel = 0;

  public Log(BundleContext bc, boolean systemLog) {
  }

  public void error(String msg, Throwable t) {
    print(1, "ERROR", msg, t);
  }

  public void fault(int code, String msg, Throwable t) {
    print(1, "FAULT " + code, msg, t);
  }

  public void warning(String msg, Throwable t) {
    print(2, "WARNING", msg, t);
  }

  public void info(String msg) {
    print(3, "INFO", msg, null);
  }

  public void measure(String msg) {
    print(3, "MEASURE", msg, null);
  }

  public void debug(String msg, Throwable t) {
    print(4, "DEBUG", msg, t);
  }

  public void setPrintLevel(int level) {
    printLevel = level;
  }

  public void setLogLevel(int level) {
    logLevel = level;
  }

  public void close() {
    System.out.flush();
  }

  private void print(int level, String tag, String msg, Throwable t) {
    if (level > printLevel && level > logLevel) {
      return;
    }
    System.out.println("[" + tag + "] " + msg);
    if (t != null) {
      t.printStackTrace(System.out);
    }
  }
}
