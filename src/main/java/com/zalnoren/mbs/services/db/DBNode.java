package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * A node is a position in the DB tree. Traversal goes to the first child, then along next
 * siblings, and each node may hold a value typed by the DB type constants.
 */
public interface DBNode {
  /**
   * The name of this node within its parent; find(name) looks a child up by this name.
   */
  String getName();

  /**
   * Get the next DBNode. Value, value[], ->child ->next === nextValue, ...<br>
   * @throws IOException(if DB fialure)
   * @return this if failed
   */
  DBNode next() throws IOException;

  /**
   * Get the first DBNode. Value, value[], ->child ->next === nextValue, ...<br>
   * @throws IOException(if DB fialure)
   * @return this if failed
   */
  DBNode firstChild() throws IOException;

  /**
   * Find a DBNode under this one with given name <br>
   * @throws IOException(if DB fialure)
   * @return null if failed
   */
  DBNode find(String name) throws IOException;

  /**
   * Get the parent DBNode. <br>
   * @throws IOException(if DB fialure)
   * @return null if failed
   */
  DBNode parent() throws IOException;

  /**
   * Get any value under this node. null in case value is not set<br>
   * @throws IOException(if DB fialure)
   * @return null if failed
   */
  Object getValue() throws IOException;

  /**
   * Get int value under this node.<br>
   * @return 0 if failed or not such value
   * @throws IOException(if DB fialure)
   */
  int getIntValue() throws IOException;

  /**
   * Get long value under this node.<br>
   * @throws IOException(if DB fialure)
   * @return 0 if failed or not such value
   */
  long getLongValue() throws IOException;
  /**
   * Get double value under this node.<br>
   * @throws IOException(if DB fialure)
   * @return 0 if failed or not such value
   */
  double getDoubleValue() throws IOException;
  /**
   * Get externalizable value under this node into given externalizable object. <br>
   * @throws IOException(if DB fialure)
   */
  void getValue(Externalizable ext_obj) throws IOException,
                                               IllegalArgumentException;

  /**
   * Get blob value under this node into given byte array. <br>
   * @throws IOException(if DB fialure)
   */
  int getValue(byte[] b, int offset, int len)
      throws IOException, IndexOutOfBoundsException;

  /**
   * Set any val under this node <br>
   * @throws IOException(if DB fialure)
   * @throws IllegalArgumentException(if incopatible val)
   * @param _type must be one of the DB types: EMPTY,STRING, INT, SHORT, LONG,
   *     BOOLEAN, BYTE, CHARACTER, FLOAT, DOUBLE, EXTERN.
   */
  void setValue(Object val, int _type)
      throws IOException, IllegalArgumentException;

  /**
   * Set an int value. <br>
   * @throws IOException(if DB fialure)
   * @throws IllegalArgumentException(if incopatible val)
   */
  void setValue(int val) throws IOException;
  /**
   * Set long value. <br>
   * @throws IOException(if DB fialure)
   * @throws IllegalArgumentException(if incopatible val)
   */
  void setValue(long val) throws IOException;
  /**
   * Set double value. <br>
   * @throws IOException(if DB fialure)
   * @throws IllegalArgumentException(if incopatible val)
   */
  void setValue(double val) throws IOException;

  /**
   * Get the type od this node
   * @return must be one of the DB types: EMPTY,DAMAGED, STRING, INT, SHORT, LONG,
   *     BOOLEAN, BYTE, CHARACTER, FLOAT, DOUBLE, EXTERN
   */
  byte getType();

  /**
   * Delete the value under this node
   * @throws IOException(if DB fialure)
   */
  void delete() throws IOException;

  /**
   * Delete the value and the children under this node
   * @throws IOException(if DB fialure)
   */
  void deleteAllBefore() throws IOException;

  /**
   * Whether this node still refers to data in the DB. Note that next() and firstChild() return
   * this on failure rather than null, so a loop over them has to stop on an unchanged node or on
   * this check, otherwise it may never end.
   */
  boolean isValid() throws IOException;
}
