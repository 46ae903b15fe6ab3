/*
 * Runs an embedded Felix framework on a temporary storage folder as a JUnit rule and starts
 * DBActivator in it. A test fills services or sets timer, then calls start, which registers those
 * services, then the stubs activator if asked, then the DB activator; stop undoes this in reverse.
 * restart keeps the same storage, so saved data carries across it. Static helpers fetch the
 * DBManager and DB services through any bundle context, install manifest-only bundles that get
 * their own contexts, and Transactions is a transaction manager a test registers and drives by
 * hand.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.mbs.services.transaction.TransactionResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Embedded Felix on a storage folder; starts DBActivator with the framework's context as Felix
 * would, after the services that a test hands in (as other bundles of the host would register).
 * As a rule it gives each test its own folders and stops what the test left running.
 */
class FelixHost extends ExternalResource {
  /**
   * Holds every folder a test gets; all are deleted in after.
   */
  final TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Interface name to service object; start registers each entry, with no properties, before
   * DBActivator starts, so it sees them.
   */
  final Map services = new HashMap();
  /**
   * Framework storage; a test may replace it before start to get an empty store.
   */
  File storage;
  /**
   * When set, start runs the stubs activator before DBActivator.
   */
  boolean timer;
  Felix felix;
  BundleContext ctx;
  DBActivator activator;
  BundleActivator stubs;
  /**
   * Set before activator.start so after still stops the framework if that start throws; cleared
   * first in stop so a failing stop is not run again.
   */
  boolean running;

  protected void before() throws Exception {
    tmp.create();
    storage = tmp.newFolder();
  }

  protected void after() {
    try {
      if (running) {
        stop();
      }
    } catch (Exception e) {
      // DBMan is static; clearing it after a failed stop keeps this test's manager from reaching
      // later tests in the JVM.
      DBActivator.DBMan = null;
    } finally {
      tmp.delete();
    }
  }

  File newFolder() throws Exception {
    return tmp.newFolder();
  }

  FelixHost start() throws Exception {
    Map config = new HashMap();
    config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
    felix = new Felix(config);
    felix.start();
    ctx = felix.getBundleContext();
    // Raw map, hence the cast of each key to String.
    for (Object name : services.keySet()) {
      ctx.registerService((String) name, services.get(name), null);
    }
    if (timer) {
      stubs = new com.zalnoren.stubs.Activator();
      stubs.start(ctx);
    }
    activator = new DBActivator();
    running = true;
    activator.start(ctx);
    return this;
  }

  void stop() throws Exception {
    running = false;
    activator.stop(ctx);
    if (stubs != null) {
      stubs.stop(ctx);
    }
    felix.stop();
    // Waits at most 10 seconds for the framework to finish stopping.
    felix.waitForStop(10000);
  }

  FelixHost restart() throws Exception {
    stop();
    // Same storage folder, so whatever the DB saved on stop is read back here.
    return start();
  }

  DBManager manager() {
    return manager(ctx);
  }

  static DBManager manager(BundleContext bc) {
    // Goes through the given context, so a bundle's context gets the service as that bundle.
    return (DBManager) bc.getService(bc.getServiceReference(DBManager.class.getName()));
  }

  static DB db(BundleContext bc) {
    return (DB) bc.getService(bc.getServiceReference(DB.class.getName()));
  }

  /** Names as a DB lists them, in sorted order. */
  static String[] sorted(String[] names) {
    // Sorts in place: the argument array itself comes back sorted.
    Arrays.sort(names);
    return names;
  }

  /** Installs and starts a bundle that has only a manifest. */
  Bundle install(String name) throws Exception {
    Manifest mf = new Manifest();
    mf.getMainAttributes().putValue("Manifest-Version", "1.0");
    mf.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
    mf.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, name);
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // Closing at once yields a jar that holds only the manifest.
    new JarOutputStream(jar, mf).close();
    // The name serves as the bundle location too.
    Bundle bundle = ctx.installBundle(name, new ByteArrayInputStream(jar.toByteArray()));
    // Started because OSGi gives a bundle context only to a starting, active or stopping bundle.
    bundle.start();
    return bundle;
  }

  /** The host's transaction manager, as a test registers it: one transaction at a time. */
  static class Transactions implements TransactionManager, TransactionContext {
    /**
     * -1 means no transaction; a test sets a non-negative pid to begin one.
     */
    long pid = -1;
    List resources = new ArrayList();

    public TransactionContext getTransaction() {
      // Null tells the caller that no transaction is running.
      return pid < 0 ? null : this;
    }

    public int getStatus() {
      return 0;
    }

    public long getPid() {
      return pid;
    }

    public void join(TransactionResource resource) {
      resources.add(resource);
    }

    void end(boolean commit) {
      // Cleared before the callbacks, so work done during commit or rollback sees no transaction.
      pid = -1;
      for (int i = 0; i < resources.size(); i++) {
        if (commit) {
          ((TransactionResource) resources.get(i)).commit(this);
        } else {
          ((TransactionResource) resources.get(i)).rollback(this);
        }
      }
      // Emptied so the next transaction starts with no joined resources.
      resources.clear();
    }
  }
}
