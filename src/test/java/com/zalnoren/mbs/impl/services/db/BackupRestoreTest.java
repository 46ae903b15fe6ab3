package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupRestoreTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void damagedDBComesBackFromBackupFilesOfDifferentTimes() throws Exception {
    FelixHost host = new FelixHost(tmp.newFolder(), false).start();
    try {
      DBManager dbm = host.manager();
      String[] key = { "k" };
      // the backup folder lists the pair in some order: each of the two is made the newer once
      for (int newer = 0; newer < 2; newer++) {
        File folder = tmp.newFolder();
        DB db = dbm.getCustomDB(folder);
        db.setValue(key, "backed up", DB.STRING);
        db.backup();
        db.setValue(key, "changed", DB.STRING);
        dbm.ungetCustomDB(db);

        File backup = new File(folder, "backup");
        File file = new File(backup, backup.list()[newer]);
        file.setLastModified(file.lastModified() + 5000);
        FileOutputStream index = new FileOutputStream(new File(folder, "index"));
        index.write(new byte[] { 1, 2, 3 });
        index.close();

        db = dbm.getCustomDB(folder);
        assertEquals("backed up", db.getValue(key));
        dbm.ungetCustomDB(db);
      }
    } finally {
      host.stop();
    }
  }
}
