/*
 * Each test sets one system property before the host starts and checks its effect: custom DBs
 * inside the main DB, critical DBs by default, a size limit that refuses a write, custom DBs in
 * the calling bundle's data area, and security mode turned on by a permission admin service.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

public class SettingsTest {
  @Rule
  public FelixHost host = new FelixHost();

  @After
  public void clearProperties() {
    // These are JVM-wide, so each is cleared whichever test ran.
    System.clearProperty("mbs.dbmanager.singleDB");
    System.clearProperty("mbs.db.defaultCritical");
    System.clearProperty("mbs.db.maxL");
    System.clearProperty("mbs.dbmanager.useCallerDir");
  }

  @Test
  public void singleDBKeepsCustomDBsInTheMainDB() throws Exception {
    System.setProperty("mbs.dbmanager.singleDB", "true");
    DBManager dbm = host.start().manager();
    dbm.getCustomDB("inside").setValue(new String[] { "k" }, 1);
    // The custom DB's alias becomes the top node of its subtree in the main DB.
    assertEquals(1, dbm.getCustomDB(DBManager.MAIN_DB).getIntValue(new String[] { "inside", "k" }));
  }

  @Test
  public void defaultCriticalMakesDBsCritical() throws Exception {
    System.setProperty("mbs.db.defaultCritical", "true");
    host.start();
    assertTrue(host.manager().getCustomDB("c").isCritical());
    // Holds for both a custom DB and the bundle's own DB service.
    assertTrue(FelixHost.db(host.ctx).isCritical());
  }

  @Test
  public void maxLRefusesAWritePastIt() throws Exception {
    System.setProperty("mbs.db.maxL", "2000");
    DB db = host.start().manager().getCustomDB("small");
    db.setValue(new String[] { "fits" }, "short", DB.STRING);
    try {
      // 3000 x characters, well past the limit of 2000.
      db.setValue(new String[] { "big" }, new String(new char[3000]).replace('\0', 'x'), DB.STRING);
      fail("wrote past mbs.db.maxL");
    } catch (IOException expected) {
      assertEquals("DB max reached", expected.getMessage());
    }
    // The refused write leaves the earlier value as it was.
    assertEquals("short", db.getValue(new String[] { "fits" }));
  }

  @Test
  public void useCallerDirPutsCustomDBsInTheCallersDataArea() throws Exception {
    System.setProperty("mbs.dbmanager.useCallerDir", "true");
    host.start();
    Bundle caller = host.install("caller");
    // Asked through the caller bundle's own context, so the DB lands in that bundle's data area
    // under its alias.
    FelixHost.manager(caller.getBundleContext()).getCustomDB("mine").setValue(new String[] { "k" }, 1);
    assertTrue(new File(caller.getBundleContext().getDataFile(""), "mine/index").isFile());
  }

  /**
   * Fails the test after 30 seconds if any call hangs, instead of blocking the run.
   */
  @Test(timeout = 30000)
  public void securitySwitchRunsCallsThroughTheActivator() throws Exception {
    // Only the service name matters: the factory hands out null, yet the registration alone turns
    // security on.
    host.services.put("org.osgi.service.condpermadmin.ConditionalPermissionAdmin", new ServiceFactory() {
      public Object getService(Bundle bundle, ServiceRegistration reg) {
        return null;
      }

      public void ungetService(Bundle bundle, ServiceRegistration reg, Object service) {
      }
    });
    host.start();
    assertTrue(DBActivator.security);
    DB db = host.manager().getCustomDB("secure");
    db.setValue(new String[] { "k" }, "ok", DB.STRING);
    assertEquals("ok", db.getValue(new String[] { "k" }));
    FelixHost.db(host.ctx).setValue(new String[] { "own" }, 2);
    assertEquals(2, FelixHost.db(host.ctx).getIntValue(new String[] { "own" }));

    // after the stop each call is refused, and none waits for the one before
    DBActivator activator = host.activator;
    host.stop();
    // Called directly on the stopped activator; both calls must return null promptly.
    assertNull(activator.getDB(false, true));
    assertNull(activator.getDB(false, true));
  }
}
