package com.zalnoren.mbs.framework.resman;

import org.osgi.framework.Bundle;

/**
 * Stand-in for the maker's ResourceManager service interface; no bundle here provides it.
 */
public interface ResourceManager {
  String switchToBundleContext(Bundle bundle);

  void switchToContext(String context);
}
