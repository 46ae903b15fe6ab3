package com.zalnoren.util.common;

import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the maker's PropertyUtils: the settings of a bundle are the JVM system properties.
 */
public class PropertyUtils {
  public static Properties getProperties(BundleContext bc) {
    return System.getProperties();
  }
}
