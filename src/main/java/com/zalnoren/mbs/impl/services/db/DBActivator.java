/*
 * Starts and stops the database bundle and serves two services from one factory. Requests through
 * the DB registration get a new DBWrapper around one shared DBImpl, and all others get a
 * DBManagerImpl, either shared or per calling bundle. The first getService deletes nodes left by
 * uninstalled bundles, and bundleChanged does the same for each later uninstall. When a
 * ConditionalPermissionAdmin is present, getDB and the operations coded by the byte constants run
 * through doPrivileged. Callers take lock(type) and fill the parameter fields; run copies those
 * fields and releases the lock before dispatching. stop saves the shared manager and closes the DB
 * and every manager.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBManagerRef;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class DBActivator implements BundleActivator, BundleListener, SystemListener, ServiceFactory, PrivilegedExceptionAction
{

	private ServiceRegistration sReg;
	private ServiceRegistration manReg;
	private ServiceReference transManRef;

	TransactionManager transMan;
	DBImpl db;
	DBWrapper dbw;
	static BundleContext context;
	boolean isStopped;
	
	static boolean singleDB = false;

	static boolean useCallerDir;
	static boolean startup = false;
	static long time[] = null;

	ServiceTracker timerTracker;
	static Properties sysprops;
	static boolean default_critical = false;
	static ResourceManager resman;
	static boolean security = false;
	static boolean syssecurity = false;
		
	/**
	 * Shared manager, created lazily in getService and returned when callers are not given their
	 * own manager.
	 */
	public static DBManagerImpl DBMan;
	// get DB
	final static byte DBActivator_getDB = 1;

	//get DB (DBManager)
	final static byte DBManagerImpl_getDB = 2;
	/**
	 * Codes stored in type by lock(int) and dispatched in run; each code decides which parameter
	 * fields run reads.
	 */
	final static byte DBManagerImpl_getCustomDB_File = 3;
	final static byte DBManagerImpl_getCustomDB_String_File = 4;
	final static byte DBManagerImpl_getCustomDB_String = 5;
	final static byte DBImpl_modify = 6;
	
	final static byte DBImpl_getThreadPoolManager = 7;
	final static byte DBActivator_getTime = 8;
	
	private int type;

	private boolean locked = false;
	private int waiting = 0;
	
	/**
	 * Parameters for run, written while the lock is held; run clears db_param and dbMan_param, but
	 * not root or alias.
	 */
	Object root;
	String alias;
	boolean critical;
	boolean useLog;
	DBImpl db_param;
	DBManagerImpl dbMan_param = null;
	
	/**
	 * Only a case-insensitive "true" counts; a missing key or any other value gives false.
	 */
	static boolean getBoolean(String key, Properties sysprops)
	{
		String val = sysprops.getProperty(key);
		return val != null && val.equalsIgnoreCase("true");
	}
	/**
	 * Returns def when the key is missing or not an integer, e.g. "abc".
	 */
	static int getInteger(String key, int def, Properties sysprops)
	{
		try
		{
			String val = sysprops.getProperty(key);
			return val == null ? def : Integer.parseInt(val); 
		}
		catch(Throwable nfe)
		{
			return def;
		}
	}

	public void start(BundleContext bc) throws Exception{
		// Created first because getService, called at the end of start, may add per-caller
		// managers to it.
		dbManagers = new ArrayList(4);

		// Read from JVM system properties, not the bundle's; true only when singleDB is off and
		// useCallerDir is on.
		useCallerDir = !getBoolean("mbs.dbmanager.singleDB", System.getProperties()) && getBoolean("mbs.dbmanager.useCallerDir", System.getProperties());
		sysprops = PropertyUtils.getProperties(bc);
		startup = getBoolean("mbs.measurements.full", sysprops) || getBoolean("mbs.measurements.bundles", sysprops);
		if(startup){
			long now = System.currentTimeMillis();
			time = new long[] {now, 0, now};
			LogRef.timeLog("[DB Activator] [BEGIN - start method] Creating Log instance took");
		}
		isStopped = false;
		context = bc;
		String ssingleDB = sysprops.getProperty("mbs.dbmanager.singleDB");
		singleDB = "true".equals(ssingleDB);
		default_critical = getBoolean("mbs.db.defaultCritical", sysprops);
		// Privileged dispatch is used only when a conditional permission admin service is
		// registered at start.
		syssecurity = security = bc.getServiceReference("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null;
		transManRef = bc.getServiceReference(TransactionManager.class.getName());
		transMan = transManRef == null ? null : (TransactionManager)bc.getService(transManRef);
		ServiceReference resManRef = bc.getServiceReference(ResourceManager.class.getName());
		resman = resManRef == null ? null : (ResourceManager)bc.getService(resManRef);
		DBImpl.activator = this;
		DBManagerImpl.activator = this;
		sReg = bc.registerService(DB.class.getName(), this, null);
		if(startup)
			LogRef.timeLog("[DB Activator] Registering DB took");
		manReg = bc.registerService(DBManager.class.getName(), this, null);
		if(startup){
			LogRef.getLog(bc);
			LogRef.timeLog("[DB Activator] Registering DBManager took");
			LogRef.log.measure("[DB Activator] [END - start method] DBActivator.start() method executed for: " + (time[0]-time[2]));
		}
		bc.addBundleListener(this);
		DBManagerRef.class.getClass();
		// A null registration differs from sReg, so this takes the manager branch: it runs the
		// stale-node cleanup and tries to create the shared manager.
		if (DBMan == null)
			DBMan = (DBManagerImpl)getService(bc.getBundle(), null);
	}	
	
	/**
	 * Opens a tracker outside the lock; if another thread stored one first, the spare is closed,
	 * so only one tracker stays open.
	 */
	ServiceTracker getTimerTracker()	
	{
		if (timerTracker == null)
		{
			boolean close = false;
			ServiceTracker tTr = new ServiceTracker(context, "com.zalnoren.util.timer.Timer", null);
			tTr.open();
			synchronized (this) {
				if (!(close = timerTracker != null))
					timerTracker = tTr;
			}
			if (close)
				tTr.close();
		}
		return timerTracker;
	}
	
	public void stop(BundleContext bc) throws Exception{
		if (timerTracker != null)
		{
			timerTracker.close();
		}
		sReg.unregister();
		manReg.unregister();
		DBImpl db;
		DBManagerImpl dbMan;
		// The shared manager is saved before the stopped flag is set.
		if (DBMan != null)
			DBMan.save();
		// Setting isStopped and taking db under the lock keeps getDB0 and getService from creating
		// a new DB or manager afterwards.
		synchronized(this){
			isStopped = true;
			db = this.db;
			dbMan = DBMan;
			this.db = null;
		}
		if (db != null){
			bc.removeBundleListener(this);
			db.close();
		}	
		if (dbMan != null)
			dbMan.close();
		for (int i = 0; i < dbManagers.size(); i++)
		{
			dbMan = (DBManagerImpl)dbManagers.get(i);
			if (dbMan != null) 
				dbMan.close();
			dbMan = null;
		}

		LogRef.free();
		dbManagers = null;
		DBMan = null;		
	} 


	/**	BundleListener */
	
	public void bundleChanged(BundleEvent bEv){
		if (bEv.getType() == BundleEvent.UNINSTALLED){
			try{
				// Nodes are named by bundle id, e.g. bundle 42 maps to node "42"; IO errors are
				// ignored.
				String[] name = new String[]{Long.toString(bEv.getBundle().getBundleId())};
				DBImpl db = this.db;
				if (db != null)
					db.delete(null, name);
			}catch(IOException e){}
		}
	}
	
	/**
	 * Unsynchronized first check, rechecked under the lock; critical and useLog take effect only
	 * in the call that creates the DB. On IOException db stays null and a later call tries again.
	 */
	DBImpl getDB0(boolean critical, boolean useLog)
	{
		if (db == null)
		{
			try
			{
				if (!isStopped && db == null)
					DBImpl.initLog(context);
				synchronized (this) 
				{
					if (!isStopped && db == null)
						dbw = new DBWrapper(db = new DBImpl(context, null, null, critical, useLog));
				}
			}
			catch(IOException ioe)
			{
				Log log = LogRef.getLog(context);
				if (log != null) 
					log.error("IO Error", ioe);
			}
		}
		return db;
	}

	DBImpl getDB(boolean critical, boolean useLog)
	{
		if (security)
		{
			// The parameters travel through fields, so the lock stays held until run has copied
			// them; run releases it.
			lock(DBActivator_getDB);
			this.critical = critical;
			this.useLog = useLog;
			try
			{
				return (DBImpl)AccessController.doPrivileged(this);
			}
			catch(PrivilegedActionException pae)
			{
				Log log = LogRef.getLog(context);
				if (log != null)
					log.error("IO Error" + pae, pae.getException());
				// An exception from run, such as the IOException for a stopped bundle, arrives
				// wrapped here and ends in null.
				return null;
			}
		}
		return getDB0(critical, useLog);
	}
	
	private boolean cleanupPerformed = false;

	public Object getService(Bundle bundle, ServiceRegistration reg)
	{
		// On first use, nodes whose numeric name matches no installed bundle are deleted;
		// non-numeric nodes are skipped. A DB that failed to open is cleaned once it opens.
		if(!cleanupPerformed)
		{
			DBImpl db = getDB(default_critical, true);
			Iterator it = db == null ? Collections.EMPTY_LIST.iterator() : db.getNodes().iterator(); 
			while(it.hasNext())
			{
				String current = it.next().toString();
				long bundleId = 0;
				try
				{
					bundleId = Long.parseLong(current);
				}
				catch(NumberFormatException nfe)
				{
					continue;
				}
				if(context.getBundle(bundleId) == null)
				{
					try
					{
						db.delete(null, new String[] {current});
					}
					catch (IOException exc)
					{
						// ignore - no node or i/o errror
					}
				}
			}
			cleanupPerformed = db != null;
		}
		// Any registration other than the DB one, including null from start, gets a manager; while
		// sReg is still null, every request gets a DB wrapper.
		if ( reg != sReg && sReg != null) {
			synchronized (this) {
				if (isStopped) 
					throw new IllegalStateException();
				if (DBMan == null) {
					// A new manager is built and initialized only while DBMan is null, and kept
					// only if the bundle is still running; if init throws, DBMan stays null and
					// null is returned unless useCallerDir is set.
					DBManagerImpl tmp = new DBManagerImpl(context, this);
					try{
						tmp.init();
						if (!isStopped && DBMan == null)
							DBMan = tmp;
					} catch (Throwable t) {
						DBMan = null;
						Log log = LogRef.getLog(context);
						if (log != null) {
							log.error("IO Error", t);
						}
					}
				}
				if (useCallerDir)
					return findService(bundle);
				return DBMan;
			}
		}
		// DB service: wrap the shared DB for the calling bundle
		DBImpl db = getDB(default_critical, true);
		// Each request gets its own wrapper tagged with the caller's bundle id.
		return db == null ? null :  new DBWrapper(db, bundle.getBundleId());
	}

	private List dbManagers;	

	/**
	 * Looks up the manager by Bundle object identity with a linear scan, and on a miss creates and
	 * remembers a new one; its caller holds the activator lock.
	 */
	private DBManagerImpl findService(Bundle bundle) {
		for (int i = 0; dbManagers != null && i < dbManagers.size(); i++)
			if (((DBManagerImpl)dbManagers.get(i)).caller == bundle)
				return (DBManagerImpl)dbManagers.get(i);
		DBManagerImpl current = new DBManagerImpl(context, this, bundle);
		dbManagers.add(current);
		return current;
	}

	public void ungetService(Bundle bundle, ServiceRegistration reg, Object service) {
	}

	public boolean timeoutOccured(){
		return false;
	}

	/**
	 * Not reentrant: a thread that already holds the lock and calls this again waits forever;
	 * interrupts are swallowed.
	 */
	synchronized void lock(int type)
	{
		while(locked)
		{
			waiting ++;
			try
			{
				wait();
			}
			catch(Exception e)
			{
			}
			waiting --;
		}
		locked = true;
		this.type = type;
	}
	synchronized void unlock()
	{
		locked = false;
		if (waiting > 0)
		{
			notifyAll();
		}
	}

	public Object run()
		throws Exception
	{
		// Copies every parameter into locals before unlock, so the next caller can refill the
		// fields while this operation runs.
		int type = this.type;
		Object root = this.root;
		String alias = this.alias;
		DBImpl db = db_param;
		DBManagerImpl dbMan = this.dbMan_param;
		this.dbMan_param = null;
		// Without an explicit manager the shared one is used; when stopped, the lock is released
		// before throwing so waiting threads are not left blocked.
		if (dbMan == null)
		{
			synchronized(this)
			{
				if (isStopped) 
				{
					unlock();
					throw new IOException("DB Closed.");
				}
				dbMan = DBMan; 
			}
		}
		boolean critical = this.critical;
		boolean useLog = this.useLog;
		this.db_param = null;
		unlock();
		switch(type)
		{
			case DBActivator_getDB:return getDB0(critical, useLog);
			case DBManagerImpl_getDB: return dbMan.getDB0((File)root, alias, critical, false);
			case DBManagerImpl_getCustomDB_File: return dbMan.getCustomDB0((File)root, critical);
			case DBManagerImpl_getCustomDB_String_File: return dbMan.getCustomDB0(alias, (File)root, critical);
			case DBManagerImpl_getCustomDB_String: return dbMan.getCustomDB0(alias, critical);
			case DBImpl_modify: db.defragment(false);
				// falls through to the thread pool lookup
			case DBImpl_getThreadPoolManager: 
				ServiceReference ref = context.getServiceReference(ThreadPoolManager.class.getName());
				return ref == null ? null : context.getService(ref);
			// Returns the tracker's current timer service, or null when none is tracked.
			case DBActivator_getTime: return timerTracker.getService();
		}
		return null;
	}
}
