package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.backup.BackupUtil;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class wraps DB instance, works like proxy
 */
class DBWrapper implements DB {
  final DBImpl db;

  /** The root folder of the wrapped DB; null when wrapped by name */
  File file;

  /** The root of the database */
  private String root;

  /** alias key used by DBManager; null when not managed */
  String alias;

  // the number of clients that use DB
  int users;

  static final String[] EMPTY_STRING_ARRAY = new String[0];

  public DBWrapper(DBImpl db, String root) {
    this.db = db;
    this.root = root;
  } // DBWrapper

  /**
   * Numeric roots are stored as their decimal text, so 42 and "42" name the same root.
   */
  public DBWrapper(DBImpl db, long root) {
    this(db, Long.toString(root));
  } // DBWrapper

  public DBWrapper(DBImpl db) {
    this.db = db;
    file = db.root;
  } // DBWrapper

  public boolean isPresent(String[] name) throws IOException {
    if (name == null || name.length == 0) {
      // The root always exists.
      return true;
    }

    return db.isPresent(root, name);
  } // isPresent

  public void delete(String[] name) throws IOException {
    db.delete(root, name);
  } // delete

  public String[] list(String[] name, byte listWhat) throws IOException {
    // A null name lists the root.
    if (name == null) {
      name = EMPTY_STRING_ARRAY;
    }

    return db.list(root, name, listWhat);
  } // list

  public byte getType(String[] name) throws IOException {
    if (name == null) {
      throw new NullPointerException("Node name is null");
    }

    if (name.length == 0) {
      // The DB root is of unknown type.
      return EMPTY;
    }

    return db.getType(root, name);
  } // getType

  public boolean isArray(String[] name) throws IOException {
    if (name == null) {
      throw new NullPointerException("Node name is null");
    }

    if (name.length == 0) {
      // The DB root is not an array
      return false;
    }

    return db.isArray(root, name);
  } // isArray

  public void move(String[] name, String[] newparent) throws IOException {
    if (name == null || newparent == null) {
      throw new NullPointerException("Node name is null");
    }

    // An empty parent means move the node to the top of this root.
    if (newparent.length == 0) {
      db.moveToRoot(root, name);
    } else {
      db.move(root, name, newparent);
    }
  } // move

  public DBNode getNode(String[] name) throws IOException {
    if (name == null) {
      throw new NullPointerException("Node name is null");
    }

    if (name.length == 0) {
      throw new IllegalArgumentException("Node name is empty");
    }

    return db.getNode(root, name);
  } // getNode

  public boolean isCritical()
  {
    return db.critical;
  } // isCritical

  public boolean isClosed()
  {
    return db.closed;
  } // isClosed

  public void lock() {
    db.lock();
  } // lock

  public void unlock() {
    db.unlock();
  } // unlock

  public void save() {
    db.lock();
    try {
      // save flushes with timer(3), while both backups first use timer(1).
      db.timer(3);
    } finally {
      db.unlock();
    }
  } // save

  public void backup() {
    db.lock();
    try {
      db.timer(1);
      db.backup();
    } finally {
      db.unlock();
    }
  } // backup

  public void backup(OutputStream os) throws IOException {
    db.lock();
    try {
      db.timer(1);
      // Copies every file in the folder that holds the index file.
      BackupUtil.addFiles(db.indexf.getParentFile(), null, os);
    } finally {
      db.unlock();
    }
  } // backup

  public void restore(InputStream is) throws IOException {
    db.lock();
    try {
      db.close();

      // Temporary folder named after the current time; two restores in the same millisecond would
      // share it.
      File tmp = DBActivator.context.getDataFile(Long.toString(System.currentTimeMillis()));
      File tmp_index = new File(tmp, "index");
      File tmp_db = new File(tmp, "db");

      try {
        BackupUtil.extractFiles(tmp, null, is);
        db.restore(tmp_index, tmp_db);
      } finally {
        // After the restore, or a failed one, the fields are reset and the DB is reopened with its
        // previous settings while still under the lock.
        db.initFields();
        db.initDB(DBActivator.context, db.root, db.alias, db.critical, db.useLog);
      }

      // Only plain deletes are used, so a folder that still has other entries stays.
      tmp_index.delete();
      tmp_db.delete();
      tmp.delete();
    } finally {
      db.unlock();
    }
  } // restore

  public Object getValue(String[] name) throws IOException {
    if (name == null) {
      throw new NullPointerException("Node name is null");
    }

    if (name.length == 0) {
      // The DB root has no value.
      return null;
    }

    return db.getValue(root, name);
  } // getValue

  public int getValue(String[] name, byte[] byteArray, int off, int length) throws IOException {
    if (name == null) {
      throw new NullPointerException("Node name is null");
    }

    if (name.length == 0) {
      // The DB root has no value.
      return -1;
    }

    return db.getValue(root, name, byteArray, off, length);
  } // getValue

  public double getDoubleValue(String[] name) throws IOException {
    checkRoot(name);
    
    return db.getDoubleValue(root, name);
  } // getDoubleValue

  public int getIntValue(String[] name) throws IOException {
    checkRoot(name);
    
    return db.getIntValue(root, name);
  } // getIntValue

  public long getLongValue(String[] name) throws IOException {
    checkRoot(name);
    
    return db.getLongValue(root, name);
  } // getLongValue

  public void getValue(String[] name, Externalizable value) throws IOException {
    checkRoot(name);
    
    if (value == null) {
      throw new IllegalArgumentException("The value parameter can't be null!");
    }
    
    db.getValue(root, name, value);
  } // getValue
  
  public void getValue(String[] name, Externalizable[] value) throws IOException {
    checkRoot(name);
    
    if (value == null) {
      throw new IllegalArgumentException("The value parameter can't be null!");
    }
    
    for (int i = 0; i < value.length; i++) {
      if (value[i] == null) {
        throw new IllegalArgumentException(
             "The value parameter can't contain null elements!");
      }
    }
    
    db.getValue(root, name, value);
  } // getValue
  
  public void setValue(String[] name, Object val, byte type) throws IOException {
    // Accepts type codes up to EXTERN; negative values are passed through to the DB.
    if (type > EXTERN) {
      throw new IllegalArgumentException(NLS.fmt("Type not Supported: {0}", String.valueOf(type)));
    }

    checkRoot(name);
    
    db.setValue(root, name, val, type, null);
  } // setValue

  public void setValue(String[] name, int value) throws IOException {
    checkRoot(name);

    db.setValue(root, name, value, null);
  } // setValue

  public void setValue(String[] name, long value) throws IOException {
    checkRoot(name);
    
    db.setValue(root, name, value, null);
  } // setValue

  public void setValue(String[] name, double value) throws IOException {
    checkRoot(name);

    db.setValue(root, name, value, null);
  } // setValue

  private final static void checkRoot(String[] name) throws IOException {
    if (name == null) {
      throw new NullPointerException("Node name is null");
    }

    if (name.length == 0) {
      // An empty name means the root, which holds no value, so all typed getters and setters
      // reject it.
      throw new IOException("Root node cannot have value");
    }
  } // checkRoot

  public void close() {
    db.close();
  } // close

} // DBWrapper
