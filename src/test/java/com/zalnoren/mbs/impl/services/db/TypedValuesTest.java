/*
 * Writes each value type the DB takes, scalar and array, and reads each back through the generic
 * and typed getters along with its type and array flag; a second test checks that bad values,
 * types, getters and paths are refused with the expected exception and leave nothing behind.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class TypedValuesTest {
  @Rule
  public FelixHost host = new FelixHost();
  DB db;

  @Before
  public void start() throws Exception {
    host.start();
    db = host.manager().getCustomDB("typed");
  }

  @Test
  public void eachTypeFamilyReadsBack() throws Exception {
    db.setValue(new String[] { "s" }, "text", DB.STRING);
    db.setValue(new String[] { "i" }, 42);
    // 2 to the 40th, past the int range, so only a long holds it.
    db.setValue(new String[] { "l" }, 1L << 40);
    db.setValue(new String[] { "d" }, 0.25);
    db.setValue(new String[] { "b" }, Boolean.TRUE, DB.BOOLEAN);
    db.setValue(new String[] { "c" }, new Character('x'), DB.CHARACTER);
    // An int array stored under the INT type; getType below still reports INT, and isArray tells
    // it apart.
    db.setValue(new String[] { "ia" }, new int[] { 1, -2, 3 }, DB.INT);
    db.setValue(new String[] { "sa" }, new String[] { "a", "bc" }, DB.STRING);

    assertEquals("text", db.getValue(new String[] { "s" }));
    assertEquals(42, db.getIntValue(new String[] { "i" }));
    assertEquals(new Integer(42), db.getValue(new String[] { "i" }));
    assertEquals(1L << 40, db.getLongValue(new String[] { "l" }));
    assertEquals(0.25, db.getDoubleValue(new String[] { "d" }), 0);
    assertEquals(Boolean.TRUE, db.getValue(new String[] { "b" }));
    assertEquals(new Character('x'), db.getValue(new String[] { "c" }));
    assertArrayEquals(new int[] { 1, -2, 3 }, (int[]) db.getValue(new String[] { "ia" }));
    assertArrayEquals(new String[] { "a", "bc" }, (String[]) db.getValue(new String[] { "sa" }));

    assertEquals(DB.INT, db.getType(new String[] { "ia" }));
    assertTrue(db.isArray(new String[] { "ia" }));
    assertEquals(DB.CHARACTER, db.getType(new String[] { "c" }));
    assertFalse(db.isArray(new String[] { "c" }));

    byte[] bytes = new byte[10];
    // Copies the stored bytes into the buffer from offset 2: the six are two leading bytes, then
    // the four of "text", which thus start at offset 4.
    assertEquals(6, db.getValue(new String[] { "s" }, bytes, 2, 8));
    assertEquals("text", new String(bytes, 4, 4, "UTF-8"));
  }

  @Test
  public void wrongValuesTypesAndPathsAreRefused() throws Exception {
    db.setValue(new String[] { "s" }, "text", DB.STRING);
    try {
      // A null value is refused, not stored.
      db.setValue(new String[] { "n" }, null, DB.STRING);
      fail("null value of type STRING");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // A type byte outside the DB's set is refused.
      db.setValue(new String[] { "n" }, "x", (byte) 0x30);
      fail("unsupported type");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // Typed getters refuse a node of another type, and a missing node, with
      // IllegalArgumentException.
      db.getIntValue(new String[] { "s" });
      fail("int getter on a string");
    } catch (IllegalArgumentException expected) {
    }
    try {
      db.getLongValue(new String[] { "missing" });
      fail("getter on a missing node");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // The root takes no value; this refusal comes as IOException instead.
      db.setValue(new String[0], 1);
      fail("value on the root");
    } catch (IOException expected) {
    }
    // None of the refused calls left a node n behind.
    assertFalse(db.isPresent(new String[] { "n" }));
  }
}
