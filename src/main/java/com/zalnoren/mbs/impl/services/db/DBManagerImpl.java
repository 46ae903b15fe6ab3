package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * This class provides access to create and manage the Custom DBs.
 */
class DBManagerImpl implements DBManager {
    Bundle caller = null;

    BundleContext bCtx = null;
    private Hashtable dbs = null;
    static DBActivator activator = null;
    static DBWrapper allDBs;

    private static String SAVED_DB_ALIASES = "all_dbs";

    boolean closed = false;

    protected DBManagerImpl(BundleContext ctx, DBActivator dba) {
	bCtx = ctx;

	// The activator is shared by every manager and only the first instance sets it, so later
	// managers ignore their own dba.
	if (activator == null) {
	    activator = dba;
	}

	if (dbs == null) {
	    dbs = new Hashtable(5);
	}
    }

    protected DBManagerImpl(BundleContext ctx, DBActivator dba, Bundle initBundle) {
        bCtx = ctx;

        if (activator == null) {
            activator = dba;
        }

        if (dbs == null) {
            dbs = new Hashtable(5);
        }

        caller = initBundle;
    }

    void init() throws IOException {
	// Opens the registry DB that records every alias and root, under SAVED_DB_ALIASES. allDBs is
	// still null during this call, so the registry does not try to record itself, and it is not
	// put into dbs.
	allDBs = (DBWrapper) getCustomDB(SAVED_DB_ALIASES, false);
    } // init

    /**
     * Return a reference to the defined Database. If there is no such Database
     * then it will be created using this root directory.
     * 
     * @param dbRoot
     *            the root of the new Database
     * @return The new Database
     * @throws IOException
     *             if the defined Database can't be accessed
     */
    public DB getCustomDB(File dbRoot) throws IOException {
	return getCustomDB(dbRoot, DBActivator.default_critical);
    } // getCustomDB

    /**
     * Return a reference to the defined Database. If there is no such Database
     * then it will be created using this root directory.
     * 
     * @param dbRoot
     *            the root of the new Database
     * @param behavior
     *            whether the Database is critical
     * @return The new Database
     * @throws IOException
     *             if the defined Database can't be accessed
     */
    public DB getCustomDB(File dbRoot, boolean behavior) throws IOException {
	if (DBActivator.security) {
	    // The parameters go through fields of the shared activator, so it is locked for the
	    // privileged call; the code tells it which overload to run.
	    activator.lock(DBActivator.DBManagerImpl_getCustomDB_File);
	    activator.root = dbRoot;
	    activator.critical = behavior;
	    try {
		return (DB) AccessController.doPrivileged(activator);
	    } catch (PrivilegedActionException pae) {
		// Assumes the privileged action only throws IOException; any other checked exception would
		// turn into a ClassCastException here.
		throw ((IOException) pae.getException());
	    }
	}

	return getCustomDB0(dbRoot, behavior);
    } // getCustomDB

    // does the actual work of getCustomDB without the privileged call
    DB getCustomDB0(File dbRoot, boolean behavior) throws IOException {
	DBWrapper tmp_db = null;
	// Root-based keys use the "f_" prefix and alias-based keys use "a_", so the same text can
	// never collide across the two kinds. Example: root /data/x gives the key "f_/data/x".
	String alias = "f_" + dbRoot.getAbsolutePath();

	synchronized (dbs) {
	    if (closed) {
		return null;
	    }

	    tmp_db = (DBWrapper) dbs.get(alias);
	    if (tmp_db != null) { // db is already accessed => increment access
		// Each getCustomDB call adds one user; the DB is closed only when ungetCustomDB brings the
		// count back to 0.
		tmp_db.users++;
		return tmp_db;
	    }

	    // A root may be held under only one key at a time, so it cannot be opened both by path and
	    // by alias.
	    if (getAlias(dbRoot) != null) {
		String message = "File {0} is already mapped to alias, can't be mapped to another. ";
		throw new IOException(NLS.fmt(message, dbRoot.getAbsolutePath()));
	    }

	    if (!dbRoot.isDirectory()) {
		if (!dbRoot.mkdirs()) {
		    throw new IOException(NLS.fmt("Can't create root: {0}", dbRoot.getPath()));
		}
	    }
	    tmp_db = getDB0(dbRoot, alias, behavior, false);
	    tmp_db.alias = alias;
	    dbs.put(alias, tmp_db);

	    if (allDBs != null) {
		// The root is recorded in the registry under ["all", path], which makes it appear in
		// listCustomDBAliases.
		allDBs.setValue(new String[] { "all", dbRoot.getAbsolutePath() }, dbRoot.getAbsolutePath(), DB.STRING);
	    }
	}

	return tmp_db;
    } // getCustomDB0

    /**
     * Return a reference to the Database with the given alias, stored in the
     * given root directory.
     * 
     * @param alias
     *            the alias for this Database
     * @param dbRoot
     *            the root of the Database
     * @return The found or new Database.
     * @throws IOException
     *             if the defined Database can't be created.
     */
    public DB getCustomDB(String alias, File dbRoot) throws IOException {
	return getCustomDB(alias, dbRoot, DBActivator.default_critical);
    } // getCustomDB

    /**
     * Return a reference to the Database with the given alias, stored in the
     * given root directory.
     * 
     * @param alias
     *            the alias for this Database
     * @param dbRoot
     *            the root of the Database
     * @param behavior
     *            whether the Database is critical
     * @return The found or new Database.
     * @throws IOException
     *             if the defined Database can't be created.
     */
    public DB getCustomDB(String alias, File dbRoot, boolean behavior) throws IOException {
	if (DBActivator.security) {
	    activator.lock(DBActivator.DBManagerImpl_getCustomDB_String_File);
	    activator.root = dbRoot;
	    activator.alias = alias;
	    activator.critical = behavior;
	    try {
		return (DB) AccessController.doPrivileged(activator);
	    } catch (PrivilegedActionException pae) {
		throw ((IOException) pae.getException());
	    }
	}

	return getCustomDB0(alias, dbRoot, behavior);
    } // getCustomDB

    DB getCustomDB0(String alias, File dbRoot, boolean behavior) throws IOException {
	// This compares references, not string contents, so only the SAVED_DB_ALIASES constant itself
	// counts as the registry. An equal string built elsewhere is treated as an ordinary DB.
	boolean useLog = alias != SAVED_DB_ALIASES;

	String tmp_alias = "a_" + alias;
	DBWrapper tmp_db;
	synchronized (dbs) {
	    if (closed) {
		return null;
	    }

	    if ((tmp_db = (DBWrapper) dbs.get(tmp_alias)) != null) {
		// An alias may be reused only with the same root, both null or equal; otherwise the 1-1
		// alias-to-root rule is broken.
		if ((tmp_db.file == null && dbRoot == null) || (tmp_db.file != null && tmp_db.file.equals(dbRoot))) {
		    // db is already accessed => increment access
		    tmp_db.users++;
		    return tmp_db;
		} else {
		    throw new IOException(NLS.fmt("Duplicate alias: {0}", alias));
		}
	    }

	    if (getAlias(dbRoot) != null) {
		String message = "File {0} is already mapped to alias, can't be mapped to another. ";
		throw new IOException(NLS.fmt(message, dbRoot.getAbsolutePath()));
	    }

	    if (!dbRoot.isDirectory()) {
		if (!dbRoot.mkdirs()) {
		    throw new IOException(NLS.fmt("Can't create root: {0}", dbRoot.getPath()));
		}
	    }

	    tmp_db = getDB0(dbRoot, tmp_alias, behavior, useLog);
	    tmp_db.alias = tmp_alias;
	    // The registry DB is neither logged, recorded in itself, nor kept in dbs, so close and
	    // listActiveCustomDBAliases never see it.
	    if (useLog) {
	        dbs.put(tmp_alias, tmp_db);
	        allDBs.setValue(new String[] { "all", alias }, dbRoot.getAbsolutePath(), DB.STRING);
	    }
	}

	return tmp_db;
    } // getCustomDB0

    /**
     * Return a reference to the defined Database. If there is no such Database
     * then it will be created using this alias as sub-folder under the All DBS
     * folder. Some examples how to access a db from external library:<br>
     * <tt>DBManager dbm = (DBManager)Activator.lookup(DBManager.class);</tt><br>
     * <tt>DB db = dbm.getCustomDB("com.acme.CustomDB1");</tt>
     * 
     * @param alias
     *            the alias for this Database
     * @return The found or new Database.
     * @throws IOException
     *             if the defined Database can't be created.
     */
    public DB getCustomDB(String alias) throws IOException {
	return getCustomDB(alias, DBActivator.default_critical);
    } // getCustomDB

    /**
     * Return a reference to the defined Database. If there is no such Database
     * then it will be created using this alias as sub-folder under the All DBS
     * folder. Some examples how to access a db from external library:<br>
     * <tt>DBManager dbm = (DBManager)Activator.lookup(DBManager.class);</tt><br>
     * <tt>DB db = dbm.getCustomDB("com.acme.CustomDB1");</tt>
     * 
     * Note: when an alias is already assigned to the DB root this alias can't
     * be mapped to any other root during the current session. In other words
     * only 1-1 match of alias and root can exist, 1-many and many-1 are not
     * allowed.
     * 
     * @param alias
     *            the alias for this Database
     * @param behavior
     *            whether the Database is critical
     * @return The found or new Database.
     * @throws IOException
     *             if the defined Database can't be created.
     */
    public DB getCustomDB(String alias, boolean behavior) throws IOException {
	if (DBActivator.security) {
	    activator.lock(DBActivator.DBManagerImpl_getCustomDB_String);
	    activator.alias = alias;
	    activator.critical = behavior;
	    activator.dbMan_param = this;
	    try {
		return (DB) AccessController.doPrivileged(activator);
	    } catch (PrivilegedActionException pae) {
		throw ((IOException) pae.getException());
	    }
	}

	return getCustomDB0(alias, behavior);
    } // getCustomDB

    DB getCustomDB0(String alias, boolean behavior) throws IOException {
	// MAIN_DB returns the activator's main DB wrapper instead of a custom DB; ungetCustomDB and
	// deleteCustomDB ignore this alias.
	if (MAIN_DB.equals(alias)) { // For internal use.
	    activator.getDB0(behavior, true);
	    return activator.dbw;
	}

	// In single-DB mode, each call returns a new wrapper that uses the alias as its root inside
	// the main DB; no reference count or registry entry is kept.
	if (DBActivator.singleDB) { // in this case all db's are accessed through
	                            // the default db API
	    return new DBWrapper(activator.getDB(behavior, (alias != SAVED_DB_ALIASES)), alias);
	}

	synchronized (dbs) {
	    if (closed) {
		return null;
	    }

	    String tmp_alias = "a_" + alias;
	    DBWrapper tmp_db;
	    // The lock is released after this lookup, so two threads may both miss here. The second
	    // call to getCustomDB0 with a root then finds the entry and increments its count.
	    if ((tmp_db = (DBWrapper) dbs.get(tmp_alias)) != null) {
		tmp_db.users++;
		return tmp_db;
	    }
	}

	// the DB folder lives in the data area of the calling bundle, if any
	File dbRoot = null;
	if (caller == null) {
	    dbRoot = bCtx.getDataFile(alias);
	} else {
	    // The DB goes under the caller's data area, not this bundle's, when a caller bundle is
	    // set.
	    File homeDir = caller.getBundleContext().getDataFile("");
	    dbRoot = new File(homeDir, alias);
	}

	return getCustomDB0(alias, dbRoot, behavior);
    } // getCustomDB0

    DBWrapper getDB0(File dbRoot, String alias, boolean behavior, boolean useLog) throws IOException {
	DBImpl custom = new DBImpl(bCtx, dbRoot, alias, behavior, useLog);
	DBWrapper res = new DBWrapper(custom);
	// The creating call counts as the first user.
	res.users = 1;
	return res;
    } // getDB0

    public void ungetCustomDB(DB dbCustom) {
	DBWrapper tmp_db = (DBWrapper) dbCustom;
	// Handles matching the main DB, by wrapper or by the wrapped DBImpl, are never counted down or
	// closed.
	if (tmp_db == activator.dbw || (activator.dbw != null && tmp_db.db == activator.dbw.db)) {
	    // never close main DB
	    return;
	}

	synchronized (dbs) {
	    if (closed) {
		return;
	    }

	    tmp_db.users--;
	    if (tmp_db.users > 0) {
		return;
	    }

	    if (tmp_db.alias != null) {
		// The entry is removed before closing, so a later get opens a new DBImpl instead of
		// returning the closed one.
		dbs.remove(tmp_db.alias);
	    }

	    // no more use of this DB => close
	    tmp_db.db.close();
	}
    } // ungetCustomDB

    public void ungetCustomDB(String alias) {
	if (MAIN_DB.equals(alias)) {
	    return;
	}

	synchronized (dbs) {
	    if (closed) {
		return;
	    }

	    DBWrapper tmp_db = (DBWrapper) dbs.get("a_" + alias);
	    if (tmp_db != null) {
		tmp_db.users--;
		if (tmp_db.users > 0) {
		    return;
		}

		if (tmp_db.alias != null) {
		    dbs.remove(tmp_db.alias);
		}

		tmp_db.db.close();
	    }
	}
    }

    /**
     * Saves the changed data from the db's.
     */
    public void save() {
	DBImpl db = activator.getDB(DBActivator.default_critical, true);
	if (db != null) {
	    db.lock();
	    try {
		// Takes the main DB from the activator and runs its timer step under the DB lock; the
		// open custom DBs are saved below.
		db.timer(1);
	    } finally {
		db.unlock();
	    }
	}
	synchronized (dbs) {
	    for (Enumeration vals = dbs.elements(); vals.hasMoreElements();) {
		((DBWrapper) vals.nextElement()).save();
	    }
	}
    } // save

    /**
     * Returns list of all active(accessed) Custom DB's. If no DB is active,
     * empty list is returned.
     * 
     * @return A list of all active(accessed) Custom DB's.
     */
    public String[] listActiveCustomDBAliases() {
	int size = -1;
	Enumeration aliases = null;
	synchronized (dbs) {
	    size = dbs.size();
	    // The keys come from a copy taken under the lock, so they match the count even if dbs
	    // changes meanwhile.
	    aliases = ((Hashtable) dbs.clone()).keys();
	}

	if (size == 0) {
	    return DBWrapper.EMPTY_STRING_ARRAY;
	}

	String[] res = new String[size];
	size = 0;
	StringBuffer tmp = new StringBuffer(25);

	while (aliases.hasMoreElements()) {
	    tmp.setLength(0);
	    // keys start with a two-character prefix ("a_" or "f_"), so we need to skip it
	    tmp.append((String) aliases.nextElement());
	    // Drops the two-character "a_" or "f_" prefix. Example: "a_cfg" gives "cfg", and
	    // "f_/data/x" gives "/data/x".
	    res[size++] = tmp.substring(2);
	}

	return res;
    } // listActiveCustomDBAliases
    
    /**
     * Returns list of all registered Custom DB's.
     * 
     * @return list of all registered Custom DB's
     */
    public String[] listCustomDBAliases() {
	String[] res = null;
	try {
	    // Returns null if the registry cannot be read.
	    res = allDBs.list(new String[] { "all" }, DB.ALL);
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return res;
    } // listCustomDBAliases

    void close() {
	synchronized (dbs) {
	    if (!closed) {
		Enumeration vals = dbs.elements();
		while (vals.hasMoreElements()) {
		    DBWrapper tmp_db = (DBWrapper) vals.nextElement();
		    tmp_db.db.close();
		}
		// After this, get and unget calls return early without touching reference counts.
		closed = true;
	    }
	}
	// The registry is not in dbs, so it has to be closed separately.
	allDBs.db.close();
	caller = null;
    } // close

    public boolean deleteCustomDB(DB dbCustom) {
	DBWrapper tmp_db = (DBWrapper) dbCustom;
	if (tmp_db == activator.dbw || (activator.dbw != null && tmp_db.db == activator.dbw.db)) {
	    // never delete main DB
	    return false;
	}

	synchronized (dbs) {
	    Log log = LogRef.getLog(bCtx);
	    // A DB still listed in dbs has users, so its files are left in place.
	    if (dbs.containsKey(tmp_db.alias)) {
		if (log != null) {
		    log.warning("Custom DB is still in use. Can't be deleted.", null);
		}
		return false;
	    }

	    try {
		// Strips the key prefix to reach the registry entry that getCustomDB0 wrote under ["all",
		// alias].
		allDBs.delete(new String[] { "all", tmp_db.alias.substring(2) });
	    } catch (IOException ignored) {
		if (log != null) {
		    log.warning("The file could not be deleted from the list!", null);
		}
	    }

	    return deleteFile(tmp_db.file);
	}
    } // deleteCustomDB

    /**
     * Deletes an existing CustomDB identified by the <code>alias</code> param
     * assuming that the DB folder is not in use.
     * 
     * @param alias
     *            The alias for this Database.
     * @return <code>true</code> if the DB was successfully delete, otherwise
     *         <code>false</code>
     */
    public boolean deleteCustomDB(String alias) {
	if (MAIN_DB.equals(alias)) {
	    return false;
	}

	String portableAlias = "a_" + alias;
	synchronized (dbs) {
	    String file = null;
	    try {
		// The registry maps an alias to its absolute root path; null means the alias was never
		// registered.
		file = (String) allDBs.getValue(new String[] { "all", alias });
	    } catch (IOException e) {
		return false;
	    }

	    Log log = LogRef.getLog(bCtx);
	    if (file == null) {
		if (log != null) {
		    log.warning(NLS.fmt("No Custom DB with alias {0}", alias), null);
		}
		return false;
	    }

	    if (dbs.containsKey(portableAlias)) {
		if (log != null) {
		    log.warning("Custom DB is still in use. Can't be deleted.", null);
		}
		return false;
	    }

	    try {
		allDBs.delete(new String[] { "all", alias });
	    } catch (IOException ignored) {
		if (log != null) {
		    log.warning("The file could not be deleted from the list!", null);
		}
	    }

	    // the db is not accessed => its folder can be removed
	    return deleteFile(new File(file));
	}
    } // deleteCustomDB

    private boolean deleteFile(File file) {
	if (!file.exists()) {
	    return true;
	}

	boolean deleted = true;
	if (file.isDirectory()) {
	    File[] subFiles = file.listFiles();
	    if (subFiles != null) {
		for (int i = 0; i < subFiles.length; i++) {
		    // After the first failure, && stops further deletes, so the remaining children and
		    // this directory are kept.
		    deleted = deleted && deleteFile(subFiles[i]);
		}
	    }
	}

	return deleted && file.delete();
    } // deleteFile

    private String getAlias(File file) {
	// Copied to an array before iterating. Callers hold the dbs lock. Every value here was built
	// from a root, so its file is set.
	DBWrapper[] wrappers = (DBWrapper[]) dbs.values().toArray(new DBWrapper[dbs.values().size()]);
	for (int i = 0; i < wrappers.length; i++) {
	    if (wrappers[i].file.equals(file)) {
		return wrappers[i].alias;
	    }
	}
	return null;
    }

} // DBManagerImpl
