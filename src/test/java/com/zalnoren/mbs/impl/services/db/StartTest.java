/*
 * Starts the DB bundle in the host and checks that values read back through both services, survive
 * a restart with buffering at its default and switched off, are kept apart per bundle in the main
 * DB and dropped on uninstall, and that start and stop still succeed when the main DB's files
 * cannot be opened.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartTest {
  @Rule
  public FelixHost host = new FelixHost();

  @After
  public void clearProperties() {
    System.clearProperty("mbs.db.buffered");
  }

  @Test
  public void valueSetThroughTheServicesReadsBack() throws Exception {
    host.start();
    DB custom = host.manager().getCustomDB("demo");
    custom.setValue(new String[] { "net", "eth0", "mtu" }, 1500);
    assertEquals(1500, custom.getIntValue(new String[] { "net", "eth0", "mtu" }));

    DB own = FelixHost.db(host.ctx);
    own.setValue(new String[] { "name" }, "felix", DB.STRING);
    assertEquals("felix", own.getValue(new String[] { "name" }));
  }

  @Test
  public void valuesSurviveStopAndStart() throws Exception {
    // null leaves the property unset, so the first round runs with the default setting.
    String[] modes = { null, "false" };
    for (int i = 0; i < modes.length; i++) {
      if (modes[i] != null) {
        System.setProperty("mbs.db.buffered", modes[i]);
      }
      // A fresh storage per round keeps the first round's data out of the second.
      host.storage = host.newFolder();
      host.start();
      FelixHost.db(host.ctx).setValue(new String[] { "own" }, "main " + i, DB.STRING);
      // i + 10L is a long: 10 in round 0, 11 in round 1, read back with getLongValue.
      host.manager().getCustomDB("kept").setValue(new String[] { "a", "b" }, i + 10L);
      host.restart();
      assertEquals("main " + i, FelixHost.db(host.ctx).getValue(new String[] { "own" }));
      assertEquals(i + 10L, host.manager().getCustomDB("kept").getLongValue(new String[] { "a", "b" }));
      // Stopped here so the next round's start, or the rule's after, finds nothing running.
      host.stop();
    }
  }

  @Test
  public void eachBundleHasItsOwnDB() throws Exception {
    host.start();
    Bundle first = host.install("first");
    Bundle second = host.install("second");
    FelixHost.db(first.getBundleContext()).setValue(new String[] { "k" }, "first", DB.STRING);
    // The same key in two bundles must not clash.
    FelixHost.db(second.getBundleContext()).setValue(new String[] { "k" }, "second", DB.STRING);
    assertEquals("first", FelixHost.db(first.getBundleContext()).getValue(new String[] { "k" }));
    assertEquals("second", FelixHost.db(second.getBundleContext()).getValue(new String[] { "k" }));

    DB main = host.manager().getCustomDB(DBManager.MAIN_DB);
    String firstId = Long.toString(first.getBundleId());
    // Bundle data lives in the main DB under the bundle id as a string.
    assertTrue(main.isPresent(new String[] { firstId, "k" }));
    first.uninstall();
    // Uninstall removes that bundle's whole subtree, while the second bundle's value stays.
    assertFalse(main.isPresent(new String[] { firstId }));
    assertEquals("second", FelixHost.db(second.getBundleContext()).getValue(new String[] { "k" }));
  }

  @Test
  public void startsAndStopsWhenItsFilesCannotBeOpened() throws Exception {
    // a folder where the main DB's index file goes, and a file where the registry's folder goes
    File data = new File(host.storage, "bundle0");
    assertTrue(new File(data, "index/taken").mkdirs());
    assertTrue(new File(data, "all_dbs").createNewFile());
    host.start();
    // With its files blocked the DB service comes back null, yet the stop below must not throw.
    assertNull(FelixHost.db(host.ctx));
    host.stop();
  }
}
