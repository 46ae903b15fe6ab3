/*
 * Exercises DB backup and restore: a folder DB damaged on disk must reopen with its backed-up
 * value, a stream backup must bring back the whole earlier content, and a restore from an empty
 * stream must fail with the DB still open.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

public class BackupRestoreTest {
  @Rule
  public FelixHost host = new FelixHost();
  /**
   * Single-level path used by every test here.
   */
  String[] key = { "k" };

  @Test
  public void damagedDBComesBackFromBackupFilesOfDifferentTimes() throws Exception {
    DBManager dbm = host.start().manager();
    // the backup folder lists the pair in some order: each of the two is made the newer once
    for (int newer = 0; newer < 2; newer++) {
      File folder = host.newFolder();
      DB db = dbm.getCustomDB(folder);
      db.setValue(key, "backed up", DB.STRING);
      db.backup();
      db.setValue(key, "changed", DB.STRING);
      // With one get, this unget closes the DB, so the next getCustomDB reopens it from the files
      // changed below.
      dbm.ungetCustomDB(db);

      File backup = new File(folder, "backup");
      File file = new File(backup, backup.list()[newer]);
      // Five seconds past its own time makes this file the newer of the two on this pass.
      file.setLastModified(file.lastModified() + 5000);
      FileOutputStream index = new FileOutputStream(new File(folder, "index"));
      // Three bytes in place of the index leave the main files unreadable, so the value can only
      // come from a backup.
      index.write(new byte[] { 1, 2, 3 });
      index.close();

      db = dbm.getCustomDB(folder);
      // "changed" was set after the backup, so reading "backed up" shows the reopen took the
      // backup's content.
      assertEquals("backed up", db.getValue(key));
      dbm.ungetCustomDB(db);
    }
  }

  @Test
  public void streamBackupRestoresTheEarlierValue() throws Exception {
    DB db = host.start().manager().getCustomDB("streamed");
    db.setValue(key, "backed up", DB.STRING);
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    db.backup(zip);
    db.setValue(key, "changed", DB.STRING);
    db.setValue(new String[] { "later" }, 1);
    // Restore replaces the whole content: "changed" reverts, and "later", added after the backup,
    // is gone.
    db.restore(new ByteArrayInputStream(zip.toByteArray()));
    assertEquals("backed up", db.getValue(key));
    assertFalse(db.isPresent(new String[] { "later" }));
  }

  @Test
  public void failedRestoreLeavesTheDBOpen() throws Exception {
    DB db = host.start().manager().getCustomDB("kept");
    db.setValue(key, "kept", DB.STRING);
    try {
      // An empty stream holds no backup, so restore must throw IOException; the assert below shows
      // the DB stayed open with its value.
      db.restore(new ByteArrayInputStream(new byte[0]));
      fail("restored from an empty stream");
    } catch (IOException expected) {
    }
    assertEquals("kept", db.getValue(key));
  }
}
