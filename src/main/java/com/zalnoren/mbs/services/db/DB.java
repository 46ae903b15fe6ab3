package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interface DB contains methods for access to the data in a data base.
 *
 * The data from DB can be accessed by path for simple value;
 * for complex data (externalizable) there are also metods
 * to manage data by streams. The data base folders can be
 * processed as arrays. Also there are methods for i/o some data types:
 * int, long, double.
 *
 */
public interface DB
{

  /**
   * The data type for "no data".
   */
  public static final byte EMPTY = (byte)0x00;

  /**
   * The data type of any sting.
   */
  public static final byte STRING = (byte)0x02;

  /**
   * The data type for int.
   */
  public static final byte INT = (byte)0x04;

  /**
   * The data type for short.
   */
  public static final byte SHORT = (byte)0x06;

  /**
   * The data type for long.
   */
  public static final byte LONG = (byte)0x08;

  /**
   * The data type for boolean.
   */
  public static final byte BOOLEAN = (byte)0x0a;

  /**
   * The data type for byte.
   */
  public static final byte BYTE = (byte)0x0c;

  /**
   * The data type for char.
   */
  public static final byte CHARACTER = (byte)0x0e;

  /**
   * The data type for float.
   */
  public static final byte FLOAT = (byte)0x10;

  /**
   * The data type for double.
   */
  public static final byte DOUBLE = (byte)0x12;

  /**
   * The data type for complex data.
   * In the data base must implements com.zalnoren.util.io.Externalizable.
   */
  public static final byte EXTERN = (byte)0x14;

  /**
   * The data type for any damaged data in DB.
   */
  public static final byte DAMAGED = (byte)0x20;

  /**
   * The selector for get childrens.
   */
  public static final byte NODE = (byte)0x00;

  /**
   * The selector for get all keys (data).
   */
  public static final byte KEY = (byte)0x01;

  /**
   * The selector for get all keys (data) and childerns.
   */
  public static final byte ALL = (byte)0x02;

  /**
   * This method set data into the target data node (by path).
   *@param path - path to the data node.
   *@param obj - data for store in the node.
   *@param dataType - one of the value EMPTY, STRING, INT etc.
   *Data for store in the node can be one of:
   *<ul>
   *<li>null -- in this case is no need parametar dataType
   *<li>java.lang.Integer -- to dataType must be INT
   *<li>java.lang.Short -- to dataType must be SHORT
   *<li>java.lang.Long -- to dataType must be LONG
   *<li>java.lang.Boolean -- to dataType must be BOOLEAN
   *<li>java.lang.Character -- to dataType must be CHARACTER
   *<li>java.lang.Byte -- to dataType must be BYTE
   *<li>java.lang.Float -- to dataType must be FLOAT
   *<li>java.lang.Double -- to dataType must be DOUBLE
   *<li>java.lang.String -- to dataType must be STRING
   *<li>com.zalnoren.util.io.Externalizable -- to dataType must be EXTERN
   *</ul>
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   *@throws IllegalArgumentException - if data base is critical and a new data is corresponded to other data of the node.
   */
  public void setValue(String[] path, Object obj, byte dataType)
                     throws IOException, IllegalArgumentException;

  /**
   * This method set integer into the target data node (by path).
   *@param path - path to the data node.
   *@param value - int for store in the node.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   *@throws IllegalArgumentException - if data base is critical and a new data is corresponded to other data of the node.
   */
  public void setValue(String[] path, int value)
                       throws IOException;

  /**
   * This method set long into the target data node (by path).
   *@param path - path to the data node.
   *@param value - long for store in the node.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   *@throws IllegalArgumentException - if data base is critical and a new data is corresponded to other data of the node.
   */
  public void setValue(String[] path, long value)
                       throws IOException;

  /**
   * This method set double into the target data node (by path).
   *@param path - path to the data node.
   *@param value - double for store into the node.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   *@throws IllegalArgumentException - if data base is critical and a new data is corresponded to other data of the node.
   */
  public void setValue(String[] path, double value)
                       throws IOException;

  /**
   * This method get an object from the target data node (by path).
   * Data stored in the node can be one of:
   *<ul>
   *<li>null
   *<li>java.lang.Integer
   *<li>java.lang.Short
   *<li>java.lang.Long
   *<li>java.lang.Boolean
   *<li>java.lang.Character
   *<li>java.lang.Byte
   *<li>java.lang.Float
   *<li>java.lang.Double
   *<li>java.lang.String
   *<li>com.zalnoren.util.io.Externalizable
   *</ul>
   *@param path - path to the data node.
   *@return - data from data node or a copy of this data.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public Object getValue(String[] path)
                         throws IOException;

  /**
   * This method get data from a data node into an existing object.
   *@param path - path to the data node.
   *@param extr - the object for read data into.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   *@throws IllegalArgumentException - if extr is not correspond to data in the node.
   */
  public void getValue(String[] path, Externalizable extr)
                      throws IOException, IllegalArgumentException;

  /**
   * This method get multidimensional array of data from the target data node (by path).
   *@param path - path to the data node.
   *@param extr_array - an array of Externalizable for read data into in the specify order: set, set[0], set[0,0], ...
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   *@throws IllegalArgumentException - if extr is not correspond to data in the node.
   */
  public void getValue(String[] path, Externalizable [] extr_array)
                      throws IOException, IllegalArgumentException;

  /**
   * This method get data from a data node into an existing byte array.
   *@param path - path to the data node.
   *@param b - byte array for read data into.
   *@param off - offset from the begin of b array.
   *@param len - requested data length.
   *@return actual readed bytes
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   *@throws IndexOutOfBoundsException if any parameter of range to be invalid
   */
  public int getValue(String[] path, byte[] b, int off, int len)
                        throws IOException, IndexOutOfBoundsException;
  
  /**
   * This method get integer from a data node.
   * @param path - path to the data node.
   * @return data from data node.
   * @throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public int getIntValue(String[] path)
                        throws IOException;
  
  /**
   * This method get long from a data node.
   * @param path - path to the data node.
   * @return data from data node.
   * @throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public long getLongValue(String[] path)
                        throws IOException;
  
  /**
   * This method get double from a data node.
   * @param path - path to the data node.
   * @return data from data node.
   * @throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public double getDoubleValue(String[] path)
                        throws IOException;
  
  
  /**
   * This method check the DB around the path for existing the target node..
   *@return true if the target node or its parents (for exist catination path) is present in the data base and has any correct value.
   *If the node is not present but it have more deep childrens, so the return value is false.
   *@throws IOException when data base is not accessible or if any error occured.
   */
  public boolean isPresent(String[] path)
                           throws IOException;
  
  /**
   * This method delete the target data. Also delete any its (deep) childrens.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public void delete(String[] path)
                          throws IOException;

  /**
   * This method return list of all absolute pathes (for a data nodes) from the DB corresponded with specify way.
   *@param way - the selector for get childrens or all data.
   *@return String array with all absolute pathes (for data or childs) contained in the data base.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public String[] list(String[] path, byte way)
                          throws IOException;

  /**
   * This method return a type of specify data from target data node.
   *@return one of value EMPTY, STRING, INT etc.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public byte getType(String[] path)
                          throws IOException;

  /**
   * This method check is any data (or childrens) in the target node marked as array.
   *@return true if exist data is set as array.
   *@throws IOException if any error occured or some part of data is damaged.
   */
  public boolean isArray(String[] path)
                         throws IOException;

  /**
   * This method move data from one place in the data base to other.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public void move(String[] from_path, String[] to_path)
                                    throws IOException;

  /**
   * This method return DBNode corresponded by specify path in the data base.
   *@param path - the path of the data node.
   *@return DBNode for the DB.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public DBNode getNode(String[] path)
                          throws IOException;
  /**
   * This method provide treads sync.
   */
  public void lock();

  /**
   * This method provide treads sync.
   */
  public void unlock();

  /**
   * This method wright in the determined file the part of in-memory DB which was changed.
   */
  public void save();

  /**
   * This method copy all content of the data base.
   */
  public void backup();

  /**
   * This method copy into the determined stream whole the content of the data base.
   */
  public void backup(OutputStream os) throws IOException;

  /**
   * This method restore a whole content of the data base from data from the specify stream.
   */
  public void restore(InputStream is) throws IOException;

  /**
   * This method check is the data base critical.
   *@return true if the data base is critical.
   */
  public boolean isCritical();

  /**
   * This method check is the data base closed.
   *@return true if the data base is closed.
   */
  public boolean isClosed();

  /**
   * This method close the data base and release all closed resources.
   */
  public void close();
}
