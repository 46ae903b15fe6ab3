package com.zalnoren.util.threadpool;

/**
 * Stand-in for the maker's ThreadPoolManager service interface; no bundle here provides it.
 */
public interface ThreadPoolManager {
  void execute(Runnable job, String name);
}
