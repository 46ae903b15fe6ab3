/*
 * Checks that DBManager.save writes a value set in an open custom DB into its data file, read back
 * here as UTF-8 text.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

public class ManagerSaveTest {
  @Rule
  public FelixHost host = new FelixHost();

  @Test
  public void saveWritesOpenCustomDBsToDisk() throws Exception {
    // The host runs its stubs activator for this test.
    host.timer = true;
    DBManager dbm = host.start().manager();
    DB db = dbm.getCustomDB("s");
    db.setValue(new String[] { "v" }, "saved?", DB.STRING);
    dbm.save();
    String file = new String(Files.readAllBytes(((DBWrapper) db).db.dataf.toPath()), "UTF-8");
    assertTrue(file.contains("saved?"));
  }
}
