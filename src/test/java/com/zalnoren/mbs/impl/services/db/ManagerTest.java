/*
 * Exercises DBManager over custom DBs: getting them by alias, by alias and folder, or by folder
 * alone; pairing gets with ungets; listing active and known aliases; refusing a second folder for
 * one alias; deleting only unused DBs; and the framework's area in the main DB. A second test
 * checks that DBManagerRef forwards only while the bundle runs.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBManagerRef;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

public class ManagerTest {
  @Rule
  public FelixHost host = new FelixHost();

  @Test
  public void customDBsAreCountedListedAndDeleted() throws Exception {
    host.start();
    DBManager dbm = host.manager();
    File folder = host.newFolder();
    File byFolder = host.newFolder();
    DB m1 = dbm.getCustomDB("m1");
    DB m2 = dbm.getCustomDB("m2", folder);
    DB f = dbm.getCustomDB(byFolder);
    m2.setValue(new String[] { "k" }, 1);
    // A write puts an index file into the folder given with the alias.
    assertTrue(new File(folder, "index").isFile());
    assertTrue(new File(byFolder, "db").isFile());

    assertSame(m1, dbm.getCustomDB("m1"));
    dbm.ungetCustomDB(m1);
    assertFalse(m1.isClosed());
    // Two gets need two ungets; only the second closes m1.
    dbm.ungetCustomDB("m1");
    assertTrue(m1.isClosed());

    // A DB opened by folder alone is listed under its absolute path; the closed m1 drops from the
    // active list but stays known.
    assertArrayEquals(new String[] { byFolder.getAbsolutePath(), "m2" }, FelixHost.sorted(dbm.listActiveCustomDBAliases()));
    assertArrayEquals(new String[] { byFolder.getAbsolutePath(), "m1", "m2" }, FelixHost.sorted(dbm.listCustomDBAliases()));

    try {
      dbm.getCustomDB("m2", host.newFolder());
      fail("one alias in two folders");
    } catch (IOException expected) {
      assertTrue(expected.getMessage().startsWith("Duplicate alias"));
    }

    // Both m2 and f are still held, so neither can be deleted.
    assertFalse(dbm.deleteCustomDB("m2"));
    assertFalse(dbm.deleteCustomDB(f));
    dbm.ungetCustomDB(m2);
    assertTrue(dbm.deleteCustomDB("m2"));
    assertFalse(folder.exists());
    assertArrayEquals(new String[] { byFolder.getAbsolutePath(), "m1" }, FelixHost.sorted(dbm.listCustomDBAliases()));

    FelixHost.db(host.ctx).setValue(new String[] { "own" }, 5);
    // host.ctx belongs to the framework bundle, id 0, so its DB is the "0" subtree of the main DB.
    assertEquals(5, dbm.getCustomDB(DBManager.MAIN_DB).getIntValue(new String[] { "0", "own" }));
  }

  @Test
  public void managerRefForwardsWhileTheBundleRuns() throws Exception {
    host.start();
    DB db = DBManagerRef.getCustomDB("r");
    db.setValue(new String[] { "k" }, 1);
    assertSame(db, host.manager().getCustomDB("r"));
    // After stop the static forwarder has no manager to reach and throws IOException.
    host.stop();
    try {
      DBManagerRef.listCustomDBAliases();
      fail("no manager after stop");
    } catch (IOException expected) {
    }
  }
}
