package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.util.hash.HashIntObjNS;

/**
 * Holds the Code Points of this bundle. The Map holds couples of
 * Code Point IDs and corresponding names to display to the end user.<br>
 * When adding new Code Point, it must be registered into the Map.
 */
public class TracerMap {

  
  /**
   * Builds a fresh map on every call, so callers may change it without affecting others; keys must
   * stay unique because a repeated key replaces the earlier name.
   */
  public static HashIntObjNS getMap() {
    HashIntObjNS m = new HashIntObjNS(20);
    /*
     * Add the Code Point ID with corresponding Name, which is displayed to the end user
     * Make sure the Code Point ID is unique!!!!
     */
    /*
     * Starting points.
     */
    m.put(0, "DB Activator");
    // Negative key keeps this start point apart from all positive measurement IDs.
    m.put(-0x100, "DBImpl");
    
    /*
     * DBActivator
     */
    m.put(0 + 100, "[BEGIN - start method] Creating Log instance took ");
    m.put(1 + 100, "Registering DB took ");
    m.put(2 + 100, "Registering DBManager took ");
    m.put(20 + 100, "[END - start method] DBActivator.start() method executed for ");
    
    /*
     * DBImpl
     */
    m.put(100 + 100, "[BEGIN - create DBImpl] Creating Log instance took ");
    m.put(101 + 100, "Getting system properties took ");
    m.put(102 + 100, "Add FrameworkListener took ");
    m.put(103 + 100, "Get the index data file took ");
    m.put(104 + 100, "Get the db data file took ");
    // IDs 205 and 206 are unused here.
    m.put(107 + 100, "Opening files took ");
    m.put(108 + 100, "Checking file existent took ");
    m.put(109 + 100, "Reading files took ");
    m.put(110 + 100, "Creating list took ");
    m.put(111 + 100, "Checking for defragmentation and creating thread if needed took ");
    m.put(120 + 100, "[END - create DBImpl] DBImpl created for ");
    
    /*
     * DB save time
     */
    m.put(9901 + 100, "DB save time set to ");
    
    // Holds 19 entries, just under the initial capacity of 20.
    return m;
  }
  
  /**
   * @return always null; no starting Code Points are listed separately
   */
  public static HashIntObjNS getStarts() {
    return null;
  }
  
}
