/*
 * Holds one node of a tree kept in memory by DBImpl, linked through first-child and next-sibling
 * references, with the parent resolved by id through db.infos. Each public accessor first calls
 * db.joinTransaction and then checks the node with getValidityCode. That check relocates a stale
 * node (deleted, or older than the last defragmentation) by looking up its root and path again,
 * then copies the found node's fields in through reinit. Navigation methods skip invalid nodes and
 * stamp the returned node's root and path through setPath, so it can be relocated later. Writes
 * stage the value in db fields and call db.write, on a copy when a transaction is active; deleted
 * nodes write by path instead.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

class InfoElement implements DBNode {
  protected int id;
  protected int parent;
  /**
   * Child and sibling links; next, firstChild, find0, equals and hashCode all walk these chains.
   */
  protected InfoElement first, next;
  protected int itype;
  protected short nameL;
  protected String name;
  protected long address;
  protected long indexAddr;
  protected int length = 0;
  protected long pid = -1;
  /**
   * Set to 1 by the constructors when created inside a transaction; getValidityCode reads 1 as
   * created by another transaction and 2 as deleted in the current one.
   */
  protected int modified = 0;
  public InfoElement originalInfo = null;

  DBImpl db;

  String root;
  String[] path;
  /**
   * Snapshot of db.defragmentCounter; once the db's counter is higher, this node is stale and must
   * be found again by path.
   */
  int defragmentCounter;
  /**
   * True for placeholders and removed nodes; getType then reports EMPTY and the setters write by
   * path through db.setValue.
   */
  boolean deleted = false;

  public int dataOff = -1;
  public int indexOff;

  public int dataIndex;
  public int indexIndex;
  public int dataIteration;
  public int indexIteration;

  RuntimeException debugException;

  public InfoElement(int id, int parent, DBImpl db) {
    if (db.debug)
      debugException = new RuntimeException("InfoElement/3");

    this.id = id;
    this.parent = parent;
    this.db = db;
    // Both constructors record the defragment generation and transaction pid, and register the
    // node in modifiedInfos while a transaction is open.
    defragmentCounter = db.defragmentCounter;
    pid = db.currentTransactionPid;
    if (db.isInTransaction == 1) {
      modified = 1;
      db.modifiedInfos.addElement(this);
    }
  }

  public InfoElement(int id, int parent, int type, String name, DBImpl db) {
    if (db.debug)
      debugException = new RuntimeException("InfoElement/5");
    this.id = id;
    this.parent = parent;
    this.itype = type;
    this.name = name;
    this.db = db;
    defragmentCounter = db.defragmentCounter;
    pid = db.currentTransactionPid;
    if (db.isInTransaction == 1) {
      modified = 1;
      db.modifiedInfos.addElement(this);
    }
  }

  // placeholder for a path that has not been found in the DB
  InfoElement(int id, String root, String[] name, DBImpl db) {
    if (db.debug)
      debugException = new RuntimeException("InfoElement/4");

    // Placeholder for an unresolved path: the name is the last path element, setPath with modify 0
    // keeps the full path, parent is -1 and deleted is true, so a later validity check or setValue
    // resolves it by path; it is not added to modifiedInfos.
    this.id = id;
    itype = DB.EMPTY;
    this.name = name[name.length - 1];
    setPath(root, name, 0, false);
    parent = -1;
    deleted = true;
    this.db = db;
    defragmentCounter = db.defragmentCounter;
    pid = db.currentTransactionPid;
  }

  public String getName() {
    return name;
  }

  public DBNode next() throws IOException {
    db.joinTransaction(false, false);
    // An invalid node has no next sibling; this returns null unless the db is closed, in which
    // case it throws.
    if (!isValid()) {
      if (db.closed) {
        throw new IOException("DB Closed.");
      }
      return null;
    }
    InfoElement info;
    for (info = next; info != null && !info.isValid(); info = info.next)
      ;

    if (info != null) {
      // Passing modify 0 with next true keeps the path length and overwrites the last element with
      // the sibling's name, e.g. path {"a","b"} and sibling "c" give {"a","c"}.
      info.setPath(root, path, 0, true);
    }
    return info;
  }

  public DBNode firstChild() throws IOException {
    db.joinTransaction(false, false);
    if (!isValid()) {
      if (db.closed) {
        throw new IOException("DB Closed.");
      }
      return null;
    }
    InfoElement info;
    for (info = first; info != null && !info.isValid(); info = info.next)
      ;

    if (info != null) {
      // Passing modify 1 lengthens the path by one for the child's name, e.g. {"a"} with child "x"
      // gives {"a","x"}.
      info.setPath(root, path, 1, false);
    }
    return info;
  }

  public DBNode parent() throws IOException {
    db.joinTransaction(false, false);
    if (!isValid()) {
      if (db.closed) {
        throw new IOException("DB Closed.");
      }
    }

    // Fast path by id; an invalid parent falls back to its originalInfo, and to the path lookup
    // below if that is invalid too.
    InfoElement parent = (InfoElement) db.infos.get(this.parent);
    if (parent != null && !parent.isValid()) {
      parent = parent.originalInfo;
      if (parent != null && !parent.isValid()) {
        parent = null;
      }
    }

    if (parent == null) {
      boolean locked = db.lock();
      try {
        int[] c =  {0};
        String[] parentpath = getParentPath();
        if (parentpath == null)
          return null;

        parent = db.find(root, parentpath, c);
        // When the lookup stops at a non-null element before the path's end, the parent path is
        // not fully present, so a placeholder with a fresh id from db.newID is returned.
        if (c[0] != parentpath.length
            && parentpath[c[0]] != null) {
          parent = new InfoElement(db.newID++, root, parentpath, db);
          return parent;
        }
        if (parent == null)
          return null;
        // Cache the found id so the next call takes the fast path by id.
        this.parent = parent.id;
        parent.path = parentpath;
        parent.root = root;
        return parent;
      } finally {
        if (locked)
          db.unlock();
      }
    }
    // Passing modify -1 drops the last element, e.g. {"a","b"} gives {"a"}; nothing changes if the
    // parent already has a root.
    parent.setPath(root, path, -1, false);
    return parent;
  }

  public Object getValue() throws IOException {
    db.joinTransaction(false, false);
    assertValidNone(getValidityCode(true));

    // EMPTY nodes yield null without reading from the db; the byte-array variant below returns -1
    // instead.
    return itype == DB.EMPTY ? null : db.getValue(this);
  }

  public int getIntValue() throws IOException {
    db.joinTransaction(false, false);
    assertValidNone(getValidityCode(true));

    return db.getIntValue(this);
  }

  public long getLongValue() throws IOException {
    db.joinTransaction(false, false);
    assertValidNone(getValidityCode(true));

    return db.getLongValue(this);
  }

  public double getDoubleValue() throws IOException {
    db.joinTransaction(false, false);
    assertValidNone(getValidityCode(true));

    return db.getDoubleValue(this);
  }

  public void getValue(Externalizable e) throws IOException {
    db.joinTransaction(false, false);
    assertValidNone(getValidityCode(true));

    if (e == null) {
      throw new IllegalArgumentException("The value parameter can't be null!");
    }
    db.getValue(this, e);
  }

  public int getValue(byte[] bytes, int off, int len) throws IOException {
    db.joinTransaction(false, false);
    assertValidNone(getValidityCode(true));

    return itype == DB.EMPTY ? -1 :
        db.getValue(this, bytes, off, len);
  }

  public void setValue(Object value, int type) throws IOException {
    // Inside a transaction the write goes to a copy made by db.copyInfo rather than this node; the
    // value is passed through db.val, which is cleared in finally even if the write fails.
    InfoElement info = this;
    if (info.deleted == false) {
      if (db.isInTransaction == 1) {
        info = db.copyInfo(this, DB.EMPTY, null, this.parent);
      }
      // mark array values in the type
      if (value != null && value.getClass().isArray()) {
        // The low bit of the type marks array values; getType masks it off with 0xFE.
        type |= 1;
      }
      try {
        db.val = value;
        db.write(info, type, false);
      } finally {
        db.val = null;
        db.modify();
      }
    } else {
      // A deleted node has no storage of its own, so the value is set by root and path, passing
      // this node along.
      db.setValue(root, path, value, (byte) type, info);
    }
  }

  public void setValue(int value) throws IOException {
    InfoElement info = this;
    if (info.deleted == false) {
      if (db.isInTransaction == 1) {
        info = db.copyInfo(this, DB.EMPTY, null, this.parent);
      }
      try {
        db.i_val = value;
        db.write(info, DB.INT, false);
      } finally {
        db.val = null;
        db.modify();
      }
    } else {
      db.setValue(root, path, value, this);
    }
  }

  public void setValue(long value) throws IOException {
    InfoElement info = this;
    if (info.deleted == false) {
      if (db.isInTransaction == 1) {
        info = db.copyInfo(this, DB.EMPTY, null, this.parent);
      }
      db.l_val = value;
      db.write(info, DB.LONG, false);
      db.modify();
    } else {
      db.setValue(root, path, value, this);
    }
  }

  public void setValue(double value) throws IOException {
    InfoElement info = this;
    if (info.deleted == false) {
      if (db.isInTransaction == 1) {
        info = db.copyInfo(this, DB.EMPTY, null, this.parent);
      }
      db.d_val = value;
      db.write(info, DB.DOUBLE, false);
      db.modify();
    } else {
      db.setValue(root, path, value, this);
    }
  }

  public byte getType() {
    if (deleted) {
      return DB.EMPTY;
    }
    // Strips the array bit, e.g. itype 7 reports 6.
    return (byte) (itype & 0xFE);
  }

  public void delete() throws IOException {
    db.joinTransaction(false, true);
    assertValidNone(getValidityCode(true));

    // The baos lock is taken only when baos exists, and the flag makes sure finally unlocks only
    // what was locked.
    boolean b_locked = false;
    try {
      if (db.baos != null) {
        db.baos.lock();
        b_locked = true;
      }
      db.removeInfo(this, true);
    } finally {
      if (b_locked)
        db.baos.unlock();
      db.modify();
    }
  }

  public void deleteAllBefore() throws IOException {
    db.joinTransaction(false, true);
    assertValidNone(getValidityCode(true));

    boolean b_locked = false;
    try {
      if (db.baos != null) {
        db.baos.lock();
        b_locked = true;
      }
      InfoElement pinfo = (InfoElement) db.infos.get(parent);
      // Walks the parent's children from the first up to, but not including, this node; if this is
      // not found, the walk runs to the end of the chain.
      InfoElement info = pinfo.first;
      while (info != this && info != null) {
        // The successor is read before removeInfo so the walk does not rely on the removed node's
        // links.
        InfoElement nextToDelete = info.next;
        db.removeInfo(info, true);
        info = nextToDelete;
      }
    } finally {
      if (b_locked)
        db.baos.unlock();
      db.modify();
    }
  }

  public boolean isValid() {
    return getValidityCode(true) == NODE_VALID;
  }

  final static byte NODE_VALID = 0;
  private final static byte NODE_DELETED_OR_NOT_CREATED = 1,
      NODE_DELETED_IN_CURRENT_TRANSACION = 2,
      NODE_CREATED_IN_ANOTHER_TRANSACTION = 3,
      DB_CLOSED = 4;

  /**
   * <p>
   * Checks if this InfoElement is valid.
   * InfoElement is called <em>invalid</em> if it is deleted or if it is created in an
   * unconfirmed transaction (active transaction or another transaction in progress).
   * </p>
   *
   * @param find defines if this method may attempt to find the info
   * if it is deleted or defragmented.
   * @return one of NODE_VALID, NODE_DELETED_OR_NOT_CREATED,
   * NODE_DELETED_IN_CURRENT_TRANSACION, NODE_CREATED_IN_ANOTHER_TRANSACTION,
   * DB_CLOSED.
   */
  byte getValidityCode(boolean find) {
    // A closed db wins over every other state.
    if (db.closed) {
      return DB_CLOSED;
    }
    // A stale node is looked up again by path under the db lock; if the path is no longer fully
    // present, it counts as deleted or not created, otherwise its fields are refreshed from the
    // found node.
    if (deleted || db.defragmentCounter > defragmentCounter) {
      if (find) {
        boolean locked = db.lock();
        try {
          int[] c = {0};
          InfoElement newInfo = db.find(root, path, c);
          if (c[0] != path.length && path[c[0]] != null) {
            return NODE_DELETED_OR_NOT_CREATED;
          }
          reinit(newInfo);
        } finally {
          if (locked)
            db.unlock();
        }
      } else {
        // Without permission to search, a stale node is logged with a stack trace and reported as
        // missing.
        DBImpl.log.warning("[DB] Problem in getValidityCode", new Exception());
        return NODE_DELETED_OR_NOT_CREATED;
      }
    }
    // A transaction counts only when isInTransaction is 1 and a transaction object exists; the
    // modified flag is read differently in each case.
    boolean transaction = db.isInTransaction == 1 && db.getTransaction() != null;
    if (transaction && modified == 2) {
      // has been deleted in a current transaction
      return NODE_DELETED_IN_CURRENT_TRANSACION;
    }
    if (!transaction && modified == 1) {
      // has been created in a 
      // transaction in progress (by another transaction)
      return NODE_CREATED_IN_ANOTHER_TRANSACTION;
    }
    return NODE_VALID;
  }

  /**
   * Turns any non-valid code into an IOException with a reason; NODE_VALID falls to the default
   * branch and returns.
   */
  static private void assertValidNone(byte code) throws IOException {
    String message;
    switch (code) {
      case NODE_DELETED_OR_NOT_CREATED:
        message =
            "The node does not exist in the DB. " +
                "It has been deleted or not yet created.";
        break;
      case NODE_DELETED_IN_CURRENT_TRANSACION:
        message = "The node has been deleted in the current transaction.";
        break;
      case NODE_CREATED_IN_ANOTHER_TRANSACTION:
        message = "The node has been created in another transaction in process.";
        break;
      case DB_CLOSED:
        message = "Closed";
        break;
      default:
        return;
    }
    throw new IOException("Node not valid :" + message);
  }

  public DBNode find(String name) throws IOException {
    db.joinTransaction(false, false);
    if (!isValid()) {
      if (db.closed) {
        throw new IOException("DB Closed.");
      }
      return null;
    }
    InfoElement info = find0(name);
    if (info != null) {
      info.setPath(root, path, 1, false);
    }
    return info;
  }

  InfoElement find0(String name) {
    // Linear scan that returns the first valid child with that name; invalid children with the
    // same name are skipped.
    for (InfoElement info = first; info != null; info = info.next) {
      if (info.name.equals(name) && info.isValid()) {
        return info;
      }
    }
    return null;
  }

  /**
   * Equality ignores this node's own name and id: two nodes are equal when they share the db and
   * their child chains have the same length, with matching names at each position and every child
   * valid, e.g. children a,b and a,b match, but a,b and a do not.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;

    InfoElement other = (InfoElement)obj;
    if (db != other.db)
      return false;
    InfoElement info = first;
    InfoElement other_info = other.first;
    for (; info != null && other_info != null; info = info.next, other_info = other_info.next) {
      if (info.name.equals(other_info.name)
          && info.isValid()
          && other_info.isValid()) {
        continue;
      }
      return false;
    }
    if (info == null && other_info == null)
      return true;
    return false;
  }

  /**
   * Uses the db and the children's names, as equals does.
   */
  public int hashCode() {
    int hash = db.hashCode();
    for (InfoElement info = first; info != null; info = info.next)
      hash = 31 * hash + info.name.hashCode();
    return hash;
  }

  /**
   * Copies identity, links and storage positions from the relocated node, while name, root, path,
   * pid and modified are kept; the type is taken over, and deleted cleared, only for deleted
   * nodes.
   */
  private void reinit(InfoElement info) {
    id = info.id;
    parent = info.parent;
    first = info.first;
    next = info.next;
    defragmentCounter = info.defragmentCounter;
    address = info.address;
    indexAddr = info.indexAddr;
    dataIteration = info.dataIteration;
    dataOff = info.dataOff;
    dataIndex = info.dataIndex;
    indexIteration = info.indexIteration;
    indexIndex = info.indexIndex;
    indexOff = info.indexOff;
    if (deleted) {
      itype = info.itype;
      deleted = false;
    }
  }

  private String[] getParentPath() {
    // The root has an empty path, so null here makes parent() return null.
    if (path.length == 0)
      return null;
    String[] parent = new String[path.length - 1];
    System.arraycopy(path, 0, parent, 0, path.length - 1);
    return parent;
  }

  void setPath(String root, String[] name, int modify, boolean next) {
    // Only the first call takes effect; once root is set, the path is never rewritten.
    if (this.root != null) {
      return;
    }
    this.root = root;
    int size = name.length;
    // Copies the first min(size, new_size) elements, then writes this node's name last for a child
    // or sibling, e.g. name {"a","b"} with modify 1 gives {"a","b",thisName}.
    int new_size = size + modify;
    path = new String[new_size];
    System.arraycopy(name, 0, path, 0, (new_size > size) ? size : new_size);
    if (modify > 0 || next) {
      path[new_size - 1] = this.name;
    }
  }

}
