package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.transaction.TransactionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionCrashTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void reopenAfterFailedTransactionKeepsNewValuesApart() throws Exception {
    FelixHost host = new FelixHost(tmp.getRoot(), false);
    FelixHost.Transactions tm = new FelixHost.Transactions();
    host.services.put(TransactionManager.class.getName(), tm);
    host.start();
    DB db = host.manager().getCustomDB("t");
    for (int i = 0; i < 5; i++) {
      db.setValue(new String[] { "v" + i }, "old value " + i, DB.STRING);
    }
    tm.pid = 7;
    db.setValue(new String[] { "tx" }, "value in transaction", DB.STRING);
    // stopped before commit or rollback: the pid stays in the index header
    host.stop();
    tm.pid = -1;

    host.start();
    db = host.manager().getCustomDB("t");
    assertFalse(db.isPresent(new String[] { "tx" }));
    for (int i = 0; i < 5; i++) {
      db.setValue(new String[] { "w" + i }, "new value " + i, DB.STRING);
    }
    assertValues(db);
    host.restart();
    assertValues(host.manager().getCustomDB("t"));
    host.stop();
  }

  private static void assertValues(DB db) throws Exception {
    for (int i = 0; i < 5; i++) {
      assertEquals("old value " + i, db.getValue(new String[] { "v" + i }));
      assertEquals("new value " + i, db.getValue(new String[] { "w" + i }));
    }
  }
}
