/*
 * Checks that the timer-driven save shrinks a DB's data file once most keys are deleted, and that
 * the kept keys read back correctly before and after a restart.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.db.DB;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class DefragmentTest {
  @Rule
  public FelixHost host = new FelixHost();

  @After
  public void clearProperties() {
    // System properties are JVM-wide, so the save interval must not leak into later tests.
    System.clearProperty("mbs.db.savetime");
  }

  @Test
  public void dbFileShrinksAfterManyDeletes() throws Exception {
    // A 50 ms save interval, so the timer runs often during the wait below.
    System.setProperty("mbs.db.savetime", "50");
    // Makes the host run its stubs activator ahead of DBActivator; the wait below depends on the
    // timer running.
    host.timer = true;
    DB db = host.start().manager().getCustomDB("defrag");
    for (int i = 0; i < 2000; i++) {
      db.setValue(new String[] { "n", "k" + i }, "value number " + i, DB.STRING);
    }
    db.save();
    // The data file behind the wrapper, measured before and after the deletes.
    File data = ((DBWrapper) db).db.dataf;
    long full = data.length();
    for (int i = 0; i < 2000; i++) {
      // Keeps only multiples of 15: 0, 15, ..., 1995, which is 134 keys out of 2000.
      if (i % 15 != 0) {
        db.delete(new String[] { "n", "k" + i });
      }
    }
    // the timer defragments when it runs after the deletes; a save already under way when the
    // last delete came ends without one, so each wait begins with a change that sets the timer
    for (long end = System.currentTimeMillis() + 10000; data.length() > full / 5 && System.currentTimeMillis() < end;) {
      db.delete(new String[] { "n", "none" });
      Thread.sleep(200);
    }
    // 134 short entries out of 2000 must fit in under a fifth of the full file.
    assertTrue(data.length() < full / 5);
    // Step 7 samples both kinds: 105 is kept, 7 is deleted.
    for (int i = 0; i < 2000; i += 7) {
      if (i % 15 == 0) {
        assertEquals("value number " + i, db.getValue(new String[] { "n", "k" + i }));
      } else {
        assertFalse(db.isPresent(new String[] { "n", "k" + i }));
      }
    }
    // Restart reopens from disk, so the last kept key and the count of 134 must come from the
    // shrunk file.
    db = host.restart().manager().getCustomDB("defrag");
    assertEquals("value number 1995", db.getValue(new String[] { "n", "k1995" }));
    assertEquals(134, db.list(new String[] { "n" }, DB.KEY).length);
  }
}
