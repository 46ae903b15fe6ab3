/*
 * Drives a DB through FelixHost.Transactions: writes made while a pid is set join the transaction,
 * end(true) keeps them and end(false) undoes them, both checked again after a restart. A second
 * test stops the host mid-transaction and checks that the reopened DB drops that write and keeps
 * old and new values apart.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.transaction.TransactionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class TransactionTest {
  @Rule
  public FelixHost host = new FelixHost();
  /**
   * One manager per test; a test sets pid to open a transaction and calls end to close it.
   */
  FelixHost.Transactions tm = new FelixHost.Transactions();

  @Before
  public void registerTransactionManager() {
    // Runs before the test calls host.start, so the DB bundle finds the manager at start.
    host.services.put(TransactionManager.class.getName(), tm);
  }

  @Test
  public void commitKeepsAndRollbackUndoes() throws Exception {
    host.start();
    DB db = host.manager().getCustomDB("t");
    db.setValue(new String[] { "a" }, "before", DB.STRING);
    // "a" holds a value and a child, so the list of "a" below counts only its children.
    db.setValue(new String[] { "a", "child" }, 1);

    // A non-negative pid makes getTransaction return the manager, so the next writes join
    // transaction 1.
    tm.pid = 1;
    db.setValue(new String[] { "new" }, "committed", DB.STRING);
    db.setValue(new String[] { "a" }, "after", DB.STRING);
    tm.end(true);
    assertEquals("committed", db.getValue(new String[] { "new" }));
    assertEquals("after", db.getValue(new String[] { "a" }));
    db.delete(new String[] { "a", "child" });
    // With the child deleted, "a" keeps its value but has nothing to list.
    assertEquals(0, db.list(new String[] { "a" }, DB.ALL).length);

    tm.pid = 2;
    db.setValue(new String[] { "a" }, "changed", DB.STRING);
    db.setValue(new String[] { "gone" }, 9);
    // Inside the transaction the uncommitted value is already visible.
    assertEquals("changed", db.getValue(new String[] { "a" }));
    tm.end(false);
    assertEquals("after", db.getValue(new String[] { "a" }));
    assertFalse(db.isPresent(new String[] { "gone" }));

    // Restart rereads from disk: committed values and the earlier delete stay, rolled-back ones
    // stay gone.
    host.restart();
    db = host.manager().getCustomDB("t");
    assertEquals("committed", db.getValue(new String[] { "new" }));
    assertEquals("after", db.getValue(new String[] { "a" }));
    assertFalse(db.isPresent(new String[] { "gone" }));
    assertFalse(db.isPresent(new String[] { "a", "child" }));
  }

  @Test
  public void reopenAfterFailedTransactionKeepsNewValuesApart() throws Exception {
    host.start();
    DB db = host.manager().getCustomDB("t");
    for (int i = 0; i < 5; i++) {
      db.setValue(new String[] { "v" + i }, "old value " + i, DB.STRING);
    }
    tm.pid = 7;
    db.setValue(new String[] { "tx" }, "value in transaction", DB.STRING);
    // stopped before commit or rollback: the pid stays in the index header
    host.stop();
    // No transaction for the writes after the next start.
    tm.pid = -1;

    host.start();
    db = host.manager().getCustomDB("t");
    // The uncommitted write from pid 7 is absent after reopening.
    assertFalse(db.isPresent(new String[] { "tx" }));
    for (int i = 0; i < 5; i++) {
      db.setValue(new String[] { "w" + i }, "new value " + i, DB.STRING);
    }
    assertValues(db);
    host.restart();
    // Checked again from disk, so both the old and the new values must have been written without
    // overwriting each other.
    assertValues(host.manager().getCustomDB("t"));
  }

  private static void assertValues(DB db) throws Exception {
    for (int i = 0; i < 5; i++) {
      assertEquals("old value " + i, db.getValue(new String[] { "v" + i }));
      assertEquals("new value " + i, db.getValue(new String[] { "w" + i }));
    }
  }
}
