/*
 * Builds a small tree before each test (a with x, y and sub/z, plus b) and checks path-based
 * listing, moving and deleting, then walks and changes the same tree through DBNode: children,
 * find, parent, creating through a not-yet-valid node, deleting one node and deleting all siblings
 * before one.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;

import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class TreeTest {
  @Rule
  public FelixHost host = new FelixHost();
  DB db;

  @Before
  public void start() throws Exception {
    host.start();
    db = host.manager().getCustomDB("tree");
    db.setValue(new String[] { "a", "x" }, 1);
    db.setValue(new String[] { "a", "y" }, 2);
    db.setValue(new String[] { "a", "sub", "z" }, 3);
    db.setValue(new String[] { "b" }, 4);
  }

  @Test
  public void listDeleteAndMove() throws Exception {
    assertTrue(db.isPresent(new String[] { "a", "sub", "z" }));
    assertFalse(db.isPresent(new String[] { "a", "w" }));
    // NODE lists only children that have children, KEY only leaves, ALL both; sorting makes the
    // checks independent of listing order.
    assertArrayEquals(new String[] { "sub" }, db.list(new String[] { "a" }, DB.NODE));
    assertArrayEquals(new String[] { "x", "y" }, FelixHost.sorted(db.list(new String[] { "a" }, DB.KEY)));
    assertArrayEquals(new String[] { "sub", "x", "y" }, FelixHost.sorted(db.list(new String[] { "a" }, DB.ALL)));

    // Moves the whole subtree: z comes along under b/sub.
    db.move(new String[] { "a", "sub" }, new String[] { "b" });
    assertEquals(3, db.getIntValue(new String[] { "b", "sub", "z" }));
    assertFalse(db.isPresent(new String[] { "a", "sub" }));
    // An empty target path is the root, so z becomes a top-level key.
    db.move(new String[] { "b", "sub", "z" }, new String[0]);
    assertEquals(3, db.getIntValue(new String[] { "z" }));
    assertFalse(db.isPresent(new String[] { "b", "sub", "z" }));
    try {
      db.move(new String[] { "a", "missing" }, new String[] { "b" });
      fail("moved a missing node");
    } catch (IOException expected) {
    }

    db.delete(new String[] { "a" });
    assertFalse(db.isPresent(new String[] { "a", "x" }));
    // With a and its subtree gone, the root holds b and the moved z.
    assertArrayEquals(new String[] { "b", "z" }, FelixHost.sorted(db.list(new String[0], DB.ALL)));
  }

  @Test
  public void nodesWalkTheTree() throws Exception {
    DBNode a = db.getNode(new String[] { "a" });
    // Sized for the three children of a.
    String[] names = new String[3];
    int n = 0;
    for (DBNode child = a.firstChild(); child != null; child = child.next()) {
      names[n++] = child.getName();
    }
    assertArrayEquals(new String[] { "sub", "x", "y" }, FelixHost.sorted(names));
    DBNode z = a.find("sub").find("z");
    // An int set through the DB reads back as an Integer from the node.
    assertEquals(new Integer(3), z.getValue());
    assertEquals("sub", z.parent().getName());
    assertNull(a.find("missing"));

    // The path does not exist yet; the node becomes valid only once a value is set on it.
    DBNode created = db.getNode(new String[] { "a", "new" });
    assertFalse(created.isValid());
    created.setValue("made", DB.STRING);
    assertEquals("made", db.getValue(new String[] { "a", "new" }));

    DBNode x = a.find("x");
    x.delete();
    // A deleted node reports itself invalid.
    assertFalse(x.isValid());
    assertFalse(db.isPresent(new String[] { "a", "x" }));

    DBNode last = a.firstChild();
    while (last.next() != null) {
      last = last.next();
    }
    // Deletes every sibling before the last child, whatever order the children come in, so a lists
    // only that one.
    last.deleteAllBefore();
    assertArrayEquals(new String[] { last.getName() }, db.list(new String[] { "a" }, DB.ALL));
    // The type comes back as the very DB.INT constant.
    assertSame(DB.INT, db.getType(new String[] { "b" }));
  }
}
