package com.zalnoren.mbs.framework.event;

/**
 * Stand-in for the maker's SystemListener interface.
 */
public interface SystemListener {
  boolean timeoutOccured();
}
