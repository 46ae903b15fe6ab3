/*
 * Overwrites existing string, long, double and int values through DBNode.setValue instead of the
 * DB's path calls, then closes the DB and restarts the host to check that each new value, not the
 * old one, was written to disk.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.services.db.DB;

import org.junit.Rule;
import org.junit.Test;

public class NodeSetValueTest {
  @Rule
  public FelixHost host = new FelixHost();

  @Test
  public void valuesSetThroughNodesOnExistingNodesSurviveRestart() throws Exception {
    DB db = host.start().manager().getCustomDB("n");
    db.setValue(new String[] { "a", "s" }, "old", DB.STRING);
    db.setValue(new String[] { "a", "l" }, 1L);
    db.setValue(new String[] { "a", "d" }, 1.5);
    db.setValue(new String[] { "a", "i" }, 1);
    // Each node already holds a value, so these replace it rather than create a node.
    db.getNode(new String[] { "a", "i" }).setValue(2);
    db.getNode(new String[] { "a", "s" }).setValue("new", DB.STRING);
    db.getNode(new String[] { "a", "l" }).setValue(2L);
    db.getNode(new String[] { "a", "d" }).setValue(2.5);
    // Closing the DB before restart makes the reads below come from disk.
    host.manager().ungetCustomDB(db);
    host.restart();

    db = host.manager().getCustomDB("n");
    assertEquals("new", db.getValue(new String[] { "a", "s" }));
    assertEquals(2L, db.getLongValue(new String[] { "a", "l" }));
    assertEquals(2.5, db.getDoubleValue(new String[] { "a", "d" }), 0);
    assertEquals(2, db.getIntValue(new String[] { "a", "i" }));
  }
}
