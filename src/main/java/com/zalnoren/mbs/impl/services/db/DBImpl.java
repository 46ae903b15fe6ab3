/*
 * Stores a tree of named nodes, each with an optional typed value, in two files. The index file
 * holds an 8-byte transaction-id header followed by fixed 30-byte records. The data file holds,
 * for each record, the node name as UTF followed by the value bytes. initDB loads the index into
 * an in-memory tree and a sorted list of free data gaps, drops records left by an unfinished
 * transaction, and falls back to backups or an empty store when the files are missing or
 * unreadable. Every public read and write runs under the DB's own thread lock and locates nodes
 * with find; write and writeIndex then go straight to the files or, in buffered mode, into an
 * op-coded journal in baos that save replays later. The modified bit set coordinates timed saves,
 * thread-pool saves and defragmentation, while joinTransaction, commit and rollback serialize
 * transactions by keeping replaced nodes as originals until the outcome is known.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Serves one store rooted either at a custom directory or at the bundle's data area. It is called
 * back by a transaction manager on commit and rollback, by a Timer or thread pool to save, and by
 * the framework once startup ends.
 */
public class DBImpl implements TransactionResource, TimerListener, FrameworkListener, Runnable {

  /**
   * Base file names; defragment builds its temporary files by appending "new" to them.
   */
  private String indexfName;
  private String datafName;

  File indexf;
  File dataf;
  /**
   * FW_CLEAN_RESTART is used both as a fault code for log.fault and as bit 2 of modified, which is
   * set once the framework is no longer starting; end() also uses 2 to label a timing as a
   * defragment.
   */
  private final static int LOG = 0;
  private final static int FW_CLEAN_RESTART = 2;

  private RandomAccessFile indexrf;
  protected RandomAccessFile datarf;
  /**
   * Reader for the data file. It is the same object as datarf when unbuffered or when singleDataRF
   * is set; otherwise it is a separate read-only handle, so save moving datarf's file pointer does
   * not disturb reads.
   */
  RandomAccessFile read_datarf;
  /**
   * State kept by findBackup across retries of initDB: the listed backup names, how many are still
   * unused, File handles that are nulled once used, and the pair last restored so a failed load of
   * it can be deleted on the next call.
   */
  File backupDir;
  String[] backups;
  int backupCount;
  File[] backupFiles;
  File bData;
  File bIndex;
  /**
   * dataL is the logical end of the data file, where records go when no free block fits. indexL is
   * the end of the index, which starts at 8 past the header and grows by 30 per appended slot.
   * maxL, when non-zero, caps dataL + indexL in getNewAddress.
   */
  private long dataL;
  private long indexL;
  private long maxL;
  /**
   * Total bytes currently listed as free in the data file; addEmpty raises it, addData lowers it,
   * and needsDefragmentation compares it with dataL.
   */
  int dataFree;

  /**
   * Head of the top-level sibling list; each InfoElement reaches its children through first and
   * its next sibling through next.
   */
  InfoElement first;
  /**
   * Gaps in the data file as FreeBlocks, kept sorted by address and non-overlapping by addData and
   * addEmpty; getNewAddress takes the first one that fits.
   */
  private Vector free;
  /**
   * Released 30-byte index slots in no particular order; writeIndex reuses the last one added
   * before appending at indexL.
   */
  private Vector freeIndex;
  /**
   * Maps id to InfoElement for parent lookup. During a transaction an id may map to a copy while
   * the original with the same id stays in the tree.
   */
  HashIntObjNS infos;

  /**
   * Next id to hand out; loading keeps it above every id read, and defragment sets it to the
   * number of nodes rewritten.
   */
  int newID = 0;

  BundleContext bCtx;

  /**
   * Descriptors used by synchFD. datarfFD is fetched only when canSynch is set, indexrfFD whenever
   * the index is opened.
   */
  private FileDescriptor datarfFD = null;
  private FileDescriptor indexrfFD = null;
  /**
   * Enabled by mbs.db.synch and switched off for good after the first failed sync.
   */
  private boolean canSynch = false;
  /**
   * mbs.db.singleDRF: in buffered mode reads go through datarf itself, so save takes the DB lock
   * around its data writes.
   */
  boolean singleDataRF = false;
  private boolean isCustom = false;
  File root;
  boolean debug = false;
  boolean strace = false;

  /**
   * Non-null exactly in buffered mode, that is, unless mbs.db.buffered is "false". Many branches
   * test baos == null to choose between writing the files directly and appending to the journal.
   */
  ByteArrayOS baos;
  BufferedOutputStream buff_indexrf;
  BufferedOutputStream buff_datarf;
  ByteArrayOutputStream tmp;
  RASInProxy proxy_read_datarf;
  /**
   * Bit set: 1 means unsaved changes, 2 means the framework has finished starting so timed saves
   * may be scheduled, 4 means a timer or task is registered, 8 means a save or defragment is
   * writing, and 16 means a thread-pool task is pending. The mask ~28 clears bits 4, 8 and 16, and
   * ~29 clears bit 1 as well. waiting counts threads blocked in save until bit 8 clears.
   */
  int modified = 0;
  int waiting = 0;
  Bundle sysBundle;
  String s_time_interval;
  /**
   * bais serves reads of values still in the journal; save_bais is kept apart so replaying the
   * journal never shares a stream with a read.
   */
  ByteArrayIS bais;
  ByteArrayIS save_bais;
  /**
   * Milliseconds between a change and the timed save; 0 makes modify save at once.
   */
  int savetime = 10000; // 10s
  /**
   * Read-buffer size for the data file proxy; values below 1 revert to 1024.
   */
  int proxyBufSize = 1024;
  /**
   * Set first thing in close0 and cleared by open; entry points throw "DB Closed." while it is
   * set, and timer returns.
   */
  boolean closed = false;
  /**
   * The DB lock is a flag guarded by this object's monitor. locker is the owner thread, and
   * lwaiting counts threads blocked in lock, so unlock only calls notifyAll when someone waits.
   */
  boolean locked = false;
  Thread locker = null;
  int lwaiting = 0;
  /**
   * Counts completed defragments; it is raised at the start and lowered again when one fails.
   */
  int defragmentCounter;

  /**
   * Shared by all instances; it is fetched only in buffered mode, and modify saves immediately
   * when it is null.
   */
  static ServiceTracker timerTracker;

  static DBActivator activator;
  static Log log;
  String logPrefix;
  // time-measuring stuff
  long[] timeLog;

  /**
   * When set, load and save failures go to log.fault with FW_CLEAN_RESTART instead of log.error.
   * useLog gates the info and debug messages, and alias names the log prefix.
   */
  boolean critical = false;
  boolean useLog;
  String alias;
  Properties sysprops = DBActivator.sysprops;

  /**
   * From mbs.db.dataFreeLimit; -1 disables it, and any other value is an extra minimum of free
   * bytes before defragmentation.
   */
  private int DATA_FREE_LENGTH = -1;
  /**
   * Weak map shared by all instances and used to intern node names read from disk, so equal names
   * from different records share one String.
   */
  private static WeakHashMap pool = new WeakHashMap(10);

  private static String SYNCH_ERROR = "[DB] Unable to get a FileDescriptor for one of the DB files. "
      + "The explicit DB synchronization may not work and an eventual system crash may cause data loss.";
  /**
   * Running ends of the temporary files during defragment; writeInfo packs records back to back
   * from these.
   */
  int newIndexL;
  int newDataL;
  /**
   * Set from mbs.storage.norename; rename0 uses File.renameTo unless that property is true, in
   * which case it copies and then deletes.
   */
  static boolean useRename;
  static {
    useRename = !DBActivator.getBoolean("mbs.storage.norename", DBActivator.sysprops);
  }

  // values changing outside the DB are valid for GC
  Object val;
  /**
   * Together with val, these carry the value being written into write through fields rather than
   * parameters. The Object setter fills val, and the primitive setters fill their typed field;
   * write prefers val when it is non-null. copyInfo saves and restores all four.
   */
  int i_val;
  long l_val;
  double d_val;

  /**
   * Set by the inner setValue once it holds the baos lock, so the outer setValue's finally
   * releases that lock only when it was taken.
   */
  boolean b_locked;
  /**
   * Element supplied by the caller that setInfo reuses as the object for a newly created leaf.
   */
  InfoElement invalid;

  /**
   * Start tick recorded by begin and printed by end.
   */
  long time;

  // Transactions with the DB
  // active transaction which will lock the DB :
  long currentTransactionPid = -1;
  // DB is in a transaction or not (equals 2 during commiting or rollbacking) :
  int isInTransaction = 0;
  // all infos modified in the current transaction :
  Vector modifiedInfos = new Vector(5);
  // queue of all transactions waiting until the current one end :
  private LinkedList transactionQueue = new LinkedList();
  // how long a queued transaction waits for its turn :
  private static int transactionTimeout = 5000;

  static {
    // Read once at class load; a non-numeric value keeps 5000 ms, and the error is logged only if
    // log is already set.
    String property = DBActivator.sysprops.getProperty("mbs.db.transaction.timeout");
    if (property != null) {
      try {
        transactionTimeout = Integer.parseInt(property);
      } catch (NumberFormatException nfe) {
        if (log != null) {
          log.error("Wrong mbs.db.transaction.timeout format, using 5000", nfe);
        }
      }
    }
  }

  /**
   * Sets the shared static log from the given bundle context.
   */
  static void initLog(BundleContext bCtx) {
    log = LogRef.getLog(bCtx);
  }

  /**
   * All work happens in initDB; a null rootdir selects the bundle's data area instead of a custom
   * directory.
   */
  public DBImpl(BundleContext bCtx, File rootdir, String alias, boolean critical, boolean useLog) throws IOException {
    initDB(bCtx, rootdir, alias, critical, useLog);
  }

  /**
   * Resets the backup-search state, the journal streams and the tree head to null or 0; it does
   * not touch the files, the free lists or the modified bits.
   */
  void initFields() {
    backupDir = null;
    backups = null;
    backupCount = 0;
    backupFiles = null;
    bIndex = null;
    bData = null;
    dataFree = 0;
    baos = null;
    buff_datarf = null;
    buff_indexrf = null;
    tmp = null;
    proxy_read_datarf = null;

    save_bais = null;
    bais = null;
    first = null;
  }

  /**
   * Reads configuration from system properties, then loops: it opens or restores the files, parses
   * the index, rebuilds the free list and the tree, and finally checks whether defragmentation is
   * needed. A pass repeats only when reading failed and findBackup restored another backup pair.
   */
  void initDB(BundleContext bCtx, File rootdir, String alias, boolean critical, boolean useLog) throws IOException {
    this.critical = critical;
    this.useLog = useLog;
    this.alias = alias;

    if (DBActivator.startup) {
      long tmp = Time.getTick();
      timeLog = new long[] { tmp, 0l, tmp };
    }

    // Switches to the bundle's resource context for the whole load; the finally at the end
    // switches back.
    String ctx = (DBActivator.resman == null) ? null : DBActivator.resman.switchToBundleContext(bCtx.getBundle());

    try {
      if (rootdir != null) {
        isCustom = true;
        root = rootdir;
      } else {
        isCustom = false;
        root = null;
      }

      this.bCtx = bCtx;
      log = LogRef.getLog(bCtx);
      logPrefix = alias == null ? ("[DB main] ") : NLS.fmt("[DB {0}] ", alias);

      if (DBActivator.startup) {
        LogRef.timeLog("[DBImpl] [BEGIN - create DBImpl] Creating Log instance took", timeLog, log);
      }

      debug = DBActivator.getBoolean("mbs.db.writeDebug", sysprops);
      strace = DBActivator.getBoolean("mbs.db.writeDebug.stackTrace", sysprops);

      if (debug && useLog) {
        log.debug("[DB] Starting Main DB", null);
      }

      canSynch = DBActivator.getBoolean("mbs.db.synch", sysprops);
      DATA_FREE_LENGTH = DBActivator.getInteger("mbs.db.dataFreeLimit", -1, sysprops);

      // Buffered mode is the default; only the exact string "false" turns it off.
      boolean buffered = !"false".equals(sysprops.getProperty("mbs.db.buffered"));

      if (buffered) {
        baos = new ByteArrayOS();
        bais = new ByteArrayIS();
        save_bais = new ByteArrayIS();
        singleDataRF = DBActivator.getBoolean("mbs.db.singleDRF", sysprops);

        String stime = sysprops.getProperty("mbs.db.savetime");
        if (stime != null) {
          try {
            savetime = Integer.parseInt(stime);
            if (debug && useLog) {
              log.debug(NLS.fmt("[DBImpl] DB save time set to: {0}", Integer.toString(savetime)), null);
            }
          } catch (NumberFormatException nfe) {
            log.error(NLS.fmt("Wrong mbs.db.savetime format, using {0}", Integer.toString(savetime)), nfe);
          }
        }

        // In modify a null tracker, or a tracker with no Timer, makes saves run immediately
        // through timer(1).
        timerTracker = activator.getTimerTracker();
      }

      String maxLs = sysprops.getProperty("mbs.db.maxL");
      if (maxLs != null) {
        try {
          maxL = (new Long(maxLs)).longValue();
        } catch (NumberFormatException nfe) {
          log.error("Bad maxL value", nfe);
        }
      }

      String proxyBufSizes = sysprops.getProperty("mbs.db.bufferSize");
      if (proxyBufSizes != null) {
        try {
          proxyBufSize = Integer.valueOf(proxyBufSizes).intValue();
        } catch (NumberFormatException nfe) {
          log.warning(NLS.fmt("Wrong value for property \"mbs.db.bufferSize\": {0}. Default value will be used.",
              proxyBufSizes), nfe);
        }
      }
      // Only a non-positive configured value reaches here, because a parse failure keeps 1024.
      if (proxyBufSize < 1) {
        proxyBufSize = 1024;
        log.warning(NLS.fmt("Wrong value for property \"mbs.db.bufferSize\": {0}. Default value will be used.",
            proxyBufSizes), null);
      }

      if (DBActivator.startup) {
        LogRef.timeLog("[DBImpl] Getting system properties took", timeLog, log);
      }

      // While the system bundle is still starting, bit 2 is left clear and frameworkEvent sets it
      // on STARTED; until then modify does not schedule timed saves. Otherwise bit 2 is set now.
      synchronized (this) {
        sysBundle = bCtx.getBundle(0);
        if ((sysBundle.getState() & Bundle.STARTING) != 0) {
          bCtx.addFrameworkListener(this);
          if (DBActivator.startup) {
            LogRef.timeLog("[DBImpl] Add FrameworkListener took:", timeLog, log);
          }
        } else {
          modified = FW_CLEAN_RESTART;
        }
      }
      indexfName = "index";
      datafName = "db";
      indexf = getDataFile(indexfName);
      if (DBActivator.startup) {
        LogRef.timeLog("[DBImpl] Get the index data file took", timeLog, log);
      }

      dataf = getDataFile(datafName);

      if (DBActivator.startup) {
        LogRef.timeLog("[DBImpl] Get the db data file took", timeLog, log);
      }

      // A null file means getDataFile could not supply a path, for example when the bundle has no
      // data area.
      if (indexf == null || dataf == null)
        throw new IOException(NLS.fmt("Can't open data file {0} ", (indexf == null) ? indexfName : datafName));

      // Each pass resets the in-memory tables; the loop only repeats through the continue in the
      // read-failure branch after a backup was restored.
      while (true) {
        infos = new HashIntObjNS(20);
        free = new Vector(3, 5);
        freeIndex = new Vector(3, 5);
        newID = 0;
        // First record slot, right after the 8-byte transaction-id header.
        indexL = 8;

        boolean indexExists = indexf.exists();
        boolean dataExists = dataf.exists();

        // if either of data or index file does not exist
        // log exception and try to restore backup
        if (!indexExists || !dataExists) {
          // A lone surviving file is deleted first, so that a restored backup or a fresh start
          // always begins from a consistent pair.
          if ((indexExists && !indexf.delete()) || (dataExists && !dataf.delete())) {
            throw new IOException("Can't delete db files");
          }

          if (DBActivator.startup && timeLog != null) {
            LogRef.timeLog("[DBImpl] Checking file existent took", timeLog, log);
            log.measure(NLS.fmt("[DBImpl] [END - create DBImpl] DBImpl created for: {0}",
                String.valueOf(timeLog[0] - timeLog[2])));
            timeLog = null;
          }
          // When findBackup returns true the backup pair has been copied onto indexf and dataf, so
          // control falls through and loads them like normal files.
          if (!findBackup()) {
            if (indexExists || dataExists) {
              // one of the DB files was deleted either by the user or an error
              // has occurred during the restoring of the backup on the previous
              // try
              if (critical) {
                log.fault(FW_CLEAN_RESTART, logPrefix + "DB files missing!", null);
              } else {
                log.error(logPrefix + "DB files missing!", null);
              }
            }

            // Opening with "rw" creates empty files; the header is written at once so the first
            // record lands at offset 8.
            open();

            if (DBActivator.startup && timeLog != null) {
              LogRef.timeLog("[DBImpl] Opening files took", timeLog, log);
            }

            // Write transaction ID
            writeLong(indexrf, currentTransactionPid);

            return;
          }
        }

        if (DBActivator.startup && timeLog != null) {
          LogRef.timeLog("[DBImpl] Checking file existent took", timeLog, log);
          log.measure(NLS.fmt("[DBImpl] [END - create DBImpl] DBImpl created for: {0}",
              String.valueOf(timeLog[0] - timeLog[2])));
          timeLog = null;
        }

        open();

        if (DBActivator.startup && timeLog != null) {
          LogRef.timeLog("[DBImpl] Opening files took", timeLog, log);
        }

        dataL = dataf.length();

        // The whole data file starts as one free block and every live record is carved out of it,
        // leaving only the gaps. Example: a 100-byte file with records at 0..40 and 60..100 leaves
        // free = [(40,20)] and dataFree = 20.
        boolean calcFree = dataL > 0;
        if (calcFree) {
          free.addElement(new FreeBlock(0, dataFree = (int) dataL));
        }

        try { // try/catch_ioExc

          // read the transaction ID
          indexrf.seek(0);
          currentTransactionPid = indexrf.readLong();

          Vector failedInfos = new Vector(5);
          // -- read from index -----
          int tag;

          // Buffers 3000 bytes, which is 100 index records per refill.
          RASInProxy index_proxy = new RASInProxy(indexrf, 30 * 100);
          while (true) {
            // Record layout: tag 1 byte, id 4, parent 4, data address 8, transaction pid 8, type
            // 1, length 4, giving 30 bytes. A free slot (tag 0) only records its address for reuse
            // and skips its other 29 bytes.
            tag = index_proxy.read();
            if (tag == -1) {
              break; // eof;
            } else if (tag == 0) // 0:free 1:used
            {
              freeIndex.addElement(new FreeBlock(indexL, 0));
              indexL += 30;
              index_proxy.skip(29);
              continue;
            }
            InfoElement info = new InfoElement(PDataStream.readInt(index_proxy), PDataStream.readInt(index_proxy), this);
            // Doubled node?
            if (infos.get(info.id) != null) {
              if (useLog) {
                log.info(logPrefix + NLS.fmt("Doubled node: {0}", Integer.toString(info.id)));
              }
              index_proxy.skip(21); // 8+8+1+4
              indexL += (30);
              continue;
            }

            info.address = PDataStream.readLong(index_proxy);
            // transaction ID
            info.pid = PDataStream.readLong(index_proxy);
            // The name is read from the data file at the record's address; if that fails the
            // record is skipped, past its type and length (5 bytes), without carving its data
            // range out of free.
            read_datarf.seek(info.address);
            try {
              info.name = read_datarf.readUTF();
              // Interns the name through the shared weak pool.
              WeakReference nameRef = (WeakReference) pool.get(info.name);
              if (nameRef != null) {
                info.name = (String) nameRef.get();
              } else {
                pool.put(info.name, new WeakReference<String>(info.name));
              }
            } catch (IOException ioExc) {
              log.fault(LOG,
                  logPrefix
                      + NLS.fmt("Bad info name: id={0}, parent={1}, indexAddr={2}, address={3}", new Object[] {
                          Integer.toString(info.id), Integer.toString(info.parent), Long.toString(indexL),
                          Long.toString(info.address) }), ioExc);
              index_proxy.skip(5); // 1+4
              indexL += (30);
              continue;
            }

            info.itype = (byte) index_proxy.read();
            info.length = PDataStream.readInt(index_proxy);
            // check if this info was in a transaction which failed
            if (currentTransactionPid >= 0 && info.pid == currentTransactionPid) {
              if (useLog) {
                log.info(logPrefix + NLS.fmt("Node from failed transaction: {0}", Integer.toString(info.id)));
              }
              // The record's data range is carved out of free like any other, so that delInfo's
              // addEmpty gives it back once, and delInfo frees the record's own index slot.
              if (calcFree) {
                addData((int) info.address, info.length);
              }
              info.indexAddr = indexL;
              failedInfos.addElement(info);
              indexL += (30);
              continue;
            }
            // nameL is the 2-byte UTF length prefix plus the encoded name bytes, taken from how
            // far readUTF advanced.
            info.nameL = (short) (read_datarf.getFilePointer() - info.address);
            info.indexAddr = indexL;
            indexL += (30);

            // Keeps newID one above the largest loaded id.
            if (newID <= info.id) {
              newID = info.id + 1;
            }

            infos.put(info.id, info);

            if (calcFree) {
              addData((int) info.address, info.length);
            }
          }

          // Remove infos from failed transactions
          boolean locked = false;

          try { // try/finally_lock
            // delInfo appends to the journal in buffered mode, so the journal lock is taken as for
            // any other writer.
            if (baos != null) {
              baos.lock();
              locked = true;
            }

            // The failed records were never put into infos or the tree; delInfo frees their index
            // slots and returns their data ranges to free.
            for (int i = 0; i < failedInfos.size(); i++) {
              InfoElement failedInfo = (InfoElement) failedInfos.elementAt(i);
              if (failedInfo != null)
                delInfo(failedInfo);
            }
          } finally {
            if (locked)
              baos.unlock();
          }

          // Erase the transaction ID from the index
          if (currentTransactionPid != -1) {
            // The header is reset to -1 only after the cleanup; in buffered mode the slot-free
            // entries for the failed records are still in the journal until the next save.
            indexrf.seek(0);
            currentTransactionPid = -1;
            writeLong(indexrf, currentTransactionPid);
          }
        }
        // -- read failed --
        catch (Throwable ioExc) { // catch_ioExc
          // Any Throwable while reading leads here: the files are closed without saving,
          // optionally copied to the errors directory, deleted, and then replaced by a backup or
          // by an empty store.
          log.error(logPrefix + "Error reading db files ", ioExc);

          close0(true, false);

          String errorsDirName = sysprops.getProperty("mbs.db.errorsDir");
          File errorsDir = null;
          if (errorsDirName != null) {
            try { // try/catch_error
              // The subdirectory is the custom root's last path segment, or MAIN for the bundle
              // data area.
              errorsDir = new File(errorsDirName, isCustom ? root.getName() : "MAIN");
              if (!errorsDir.isDirectory() && !errorsDir.mkdirs()) {
                log.error(logPrefix + NLS.fmt("Can't create errors dir {0}", errorsDir.getPath()), null);
              } else {
                // create copy in the errors dir
                copyFiles(errorsDir);
              }
            }
            // errors dir creation failed
            catch (Throwable t) { // catch_error
              log.error(logPrefix + NLS.fmt("Error storing files in errors dir {0} ", errorsDir), t);
            }
          }

          // If either delete fails the whole load fails; the data file is tried first, and the
          // index is not tried if that fails.
          if (!dataf.delete() || !indexf.delete()) {
            throw new IOException("Can't delete db files");
          }
          // Restarting the outer loop reloads the restored pair. backupDir stays set, so a second
          // failure makes findBackup delete this pair and try the next newest.
          if (findBackup()) {
            continue; // will "continue" for the outer loop
          }

          if (critical) {
            log.fault(FW_CLEAN_RESTART, logPrefix + "Error reading db files ", ioExc);
          }

          if (useLog) {
            log.info(logPrefix + "Starting with empty db ...");
          }

          open();

          // Write -1 in index
          indexrf.seek(0);
          currentTransactionPid = -1;
          writeLong(indexrf, currentTransactionPid);

          // Values table is empty
          indexL = 8;
          dataL = 0;
          dataFree = 0;
          free = new Vector(3, 5);
          freeIndex = new Vector(3, 5);
          newID = 0;
          infos = new HashIntObjNS(20);
        } // catch_ioExc

        if (DBActivator.startup && timeLog != null) {
          LogRef.timeLog("[DBImpl] Reading files took", timeLog, log);
        }

        // Links run only after every record is loaded, so a parent is found whatever its position
        // in the file; a node whose parent is missing is dropped from infos instead.
        for (int i = infos.values.length - 1; i >= 0; i--) {
          if (infos.values[i] != null) {
            InfoElement info = (InfoElement) infos.values[i];
            insertInTree(info);
          }

        }

        if (DBActivator.startup && timeLog != null) {
          LogRef.timeLog("[DBImpl] Creating list took", timeLog, log);
        }
        // defrag here,
        boolean locked = lock();
        try {
          if (needsDefragmentation()) {
            modify();
          }
        } finally {
          if (locked) {
            unlock();
          }
        }

        if (DBActivator.startup && timeLog != null) {
          LogRef.timeLog("[DBImpl] Checking for defragmentation and creating thread if needed took", timeLog, log);
          log.measure("[DBImpl] [END - create DBImpl] DBImpl created for: "
              + String.valueOf(timeLog[0] - timeLog[2]));
          timeLog = null;
        }

        return;
      } // (while(true))
    } finally {
      if (ctx != null) {
        DBActivator.resman.switchToContext(ctx);
      }
    }
  }

  // should be called with locked DB;
  void addData(int off, int len) {
    int first = 0;
    int last = free.size() - 1;
    int index;
    for (FreeBlock tmp; true;) {
      int dif;
      // With dif < 3 at most four blocks remain, so a linear scan is used.
      if ((dif = last - first) < 3) {
        for (index = first; index <= last; index++) {
          tmp = (FreeBlock) free.elementAt(index);
          if (tmp.address <= off && (tmp.size + tmp.address) > off) {
            if (tmp.address == off) {
              if (tmp.size == len) {
                free.removeElementAt(index);
              } else {
                tmp.address += len;
                tmp.size -= len;
              }
            } else {
              // Splitting: block (100,50) with addData(120,10) becomes (100,20) plus a new block
              // (130,20) inserted after it; no block is inserted when nothing is left past the
              // range.
              int oldSize = tmp.size;
              tmp.size = (int) (off - tmp.address);
              int newSize = oldSize - (tmp.size + len);
              if (newSize > 0)
                free.insertElementAt(new FreeBlock(off + len, newSize), index + 1);
            }
            dataFree -= len;
            return;
          }
        }
        return;
      }
      // The midpoint block decides the direction: if it starts after off the search goes left, if
      // it contains off the range is carved here, and otherwise it goes right.
      index = first + (dif / 2);
      tmp = (FreeBlock) free.elementAt(index);
      if (tmp.address > off) {
        last = index - 1;
      } else if ((tmp.size + tmp.address) > off) {
        if (tmp.address == off) {
          if (tmp.size == len) {
            free.removeElementAt(index);
          } else {
            tmp.address += len;
            tmp.size -= len;
          }
        } else {
          int oldSize = tmp.size;
          tmp.size = (int) (off - tmp.address);
          int newSize = oldSize - (tmp.size + len);
          if (newSize > 0)
            free.insertElementAt(new FreeBlock(off + len, newSize), index + 1);
        }
        dataFree -= len;
        return;
      } else {
        first = index + 1;
      }
    }
  }

  // should be called with locked DB;
  void addEmpty(long off, int len) {
    dataFree += len;
    FreeBlock block = new FreeBlock(off, len);
    int first = 0;
    int last = free.size() - 1;
    int pos = 0;

    if (last < 0) {
      free.addElement(block);
      return;
    }

    // Before the first block: merged when the new range ends where that block starts. Example:
    // free [(50,10)] and addEmpty(40,10) gives (40,20).
    FreeBlock tmp = (FreeBlock) free.elementAt(first);
    if (tmp.address > block.address) {
      if (tmp.address == block.getNext()) {
        tmp.address = block.address;
        tmp.size += block.size;
      } else {
        free.insertElementAt(block, first);
      }
      return;
    }
    // After the last block: merged when that block ends exactly at off.
    tmp = (FreeBlock) free.elementAt(last);
    if (tmp.address < block.address) {
      if (tmp.getNext() == block.address) {
        tmp.size += block.size;
      } else {
        free.addElement(block);
      }
      return;
    }

    // The search keeps a left block starting before the new range and a right block at or after
    // it, until the two are adjacent in the list.
    while ((last - first) > 1) {
      pos = (first + last + 1) / 2;
      tmp = (FreeBlock) free.elementAt(pos);
      if (tmp.address < block.address) {
        first = pos;
      } else {
        last = pos;
      }
    }
    // last-first <= 1
    FreeBlock left = (FreeBlock) free.elementAt(first);
    FreeBlock right = (FreeBlock) free.elementAt(last);

    // Example: free [(0,10),(30,10)] and addEmpty(10,20): the left block ends at 10 and the right
    // block starts at 30, so all three merge into (0,40) and the right entry is removed.
    if (left.getNext() == block.address && right.address == block.getNext()) {
      left.size += (block.size + right.size);
      free.removeElementAt(last);
    } else if (left.getNext() == block.address) {
      left.size += block.size;
    } else if (right.address == block.getNext()) {
      right.size += block.size;
      right.address = block.address;
    } else
      free.insertElementAt(block, first + 1);
  }

  /**
   * Fetches the descriptor for synchFD only when syncing is enabled; a failure just logs and
   * leaves it null.
   */
  private void setDatarf(RandomAccessFile file) {
    datarf = file;
    if (canSynch) {
      datarfFD = null;
      if (file != null) {
        try {
          datarfFD = file.getFD();
        } catch (Throwable ioe) {
          // it should not happen
          log.warning(logPrefix + SYNCH_ERROR, ioe);
        }
      }
    }
  }

  /**
   * Always fetches the index descriptor; synchFD still uses it only when canSynch is set.
   */
  private void setIndexrf(RandomAccessFile file) {
    indexrf = file;
    indexrfFD = null;
    if (file != null) {
      try {
        indexrfFD = file.getFD();
      } catch (Throwable ioe) {
        // it should not happen
        log.warning(logPrefix + SYNCH_ERROR, ioe);
      }
    }
  }
  
  /* Writes a 64bit integer in big-endian order */
  private void writeLong(RandomAccessFile raf, long l) throws IOException {
    // Builds all 8 bytes first and writes them with one call. Example: -1 is written as eight 0xFF
    // bytes.
    byte[] bytes = new byte[8];
    bytes[0] =  (byte)(((int)(l >>> 56) & 0xFF));
    bytes[1] =  (byte)(((int)(l >>> 48) & 0xFF));
    bytes[2] =  (byte)(((int)(l >>> 40) & 0xFF));
    bytes[3] =  (byte)(((int)(l >>> 32) & 0xFF));
    bytes[4] =  (byte)(((int)(l >>> 24) & 0xFF));
    bytes[5] =  (byte)(((int)(l >>> 16) & 0xFF));
    bytes[6] =  (byte)(((int)(l >>>  8) & 0xFF));
    bytes[7] =  (byte)(((int)(l >>>  0) & 0xFF));
    raf.write(bytes);
  }

  /**
   * Handles only STARTED: it unregisters, sets bit 2, and uses tryLock so the framework event
   * thread never blocks. If the lock is busy nothing is scheduled now, and the next modify call
   * schedules because bit 2 is set.
   */
  public void frameworkEvent(FrameworkEvent e) {
    if (e.getType() == FrameworkEvent.STARTED) {
      bCtx.removeFrameworkListener(this);
      modified |= FW_CLEAN_RESTART;
      boolean locked = tryLock();
      if (locked) {
        if ((modified & 1) != 0) {
          modify();
        }
        unlock();
      }
    }
  }

  /**
   * Save entry point for the Timer, the thread pool and direct calls. Under the DB lock it
   * defragments when needed, which makes the save unnecessary; otherwise, in buffered mode, it
   * replays the journal with save(false). Failures are logged, not thrown.
   */
  public void timer(int event) {
    if (closed) {
      return;
    }

    // Event 3 while bit 4 is set makes this call unregister the listener afterwards.
    boolean removeTimer = event == 3 && (modified & 4) != 0;

    try {
      // lock() returns false when this thread already holds the lock or was interrupted; then the
      // defragment step and its finally are skipped, and only the save below runs.
      boolean locked = lock();
      // DB could be permanently locked
      if (locked)
        try {
          if (needsDefragmentation())
          {
            // Bit 8 means a save or defragment is already writing, so this call returns.
            if ((modified & 8) != 0) {
              return;
            }
            modified |= 8;
            if (debug) {
              begin();
            }

            try {
              defragment(DBActivator.syssecurity);
              // Defragment wrote every node into the new files and emptied the journal, so bits 1,
              // 4, 8 and 16 are cleared and the save below is skipped by the return.
              modified &= ~29;
              return;
            }
            catch (Exception exc) {
              modified &= ~8;
              if (critical) {
                log.fault(FW_CLEAN_RESTART, logPrefix + "Defragment error ", exc);
              } else {
                log.error(logPrefix + "Defragment error ", exc);
              }
            } finally {
              synchronized (this) {
                if (waiting > 0) {
                  notifyAll();
                }
              }
              if (debug) {
                end(FW_CLEAN_RESTART, "TIMER");
              }
            }
          }
        } finally {
          // Unbuffered mode has no journal to replay, so bit 4 is cleared here; in buffered mode
          // save clears it.
          if (baos == null) {
            modified &= ~4;
          }

          if (removeTimer) {
            Timer timer = getTimer();

            if (timer != null) {
              try {
                timer.removeListener(this, 1);
              } catch (Exception e) {
              } // NOP
            }
          }
          unlock();
        }
      // save(false) returns at once if another thread is writing, instead of waiting.
      if (baos != null) {
        if (debug) {
          begin();
        }
        save(false);
        if (debug) {
          end(1, "TIMER");
        }
      }
    } catch (Throwable ioExc) {
      if (critical) {
        log.fault(FW_CLEAN_RESTART, logPrefix + "Save Error ", ioExc);
      } else {
        log.error(logPrefix + "Save Error ", ioExc);
      }
    }
  }

  /**
   * Thread-pool entry point used by modify.
   */
  public void run() {
    timer(1);
  }

  /**
   * Marks the DB modified and decides when the next save runs. Buffered mode checks the journal's
   * thresholds first: checkMax2 saves synchronously and checkMax1 hands the save to a thread-pool
   * task. After that comes the timed path, which needs bit 2 and no registered timer.
   */
  void modify() {
    modified |= 1; // DB_MODIFIED
    // Nothing is scheduled while the system bundle is stopping; only bit 1 is kept.
    if ((sysBundle.getState() & Bundle.STOPPING) != 0) {
      return;
    } else if (baos != null) {
      if ((modified & 8) != 0)
        return; // WRITING ALREADY
      // When baos.checkMax2 is true the save runs in this thread; bit 16 stops a second pool task
      // from being queued while one is pending.
      if (baos.checkMax2()) {
        timer(1);
        return;
      } else if ((modified & 16) != 0)
        return; // WAITING_THREAD
      else if (baos.checkMax1()) {
        ThreadPoolManager thpool = null;
        if (DBActivator.security) {
          activator.lock(DBActivator.DBImpl_getThreadPoolManager);
          try {
            thpool = (ThreadPoolManager) AccessController.doPrivileged(activator);
          } catch (PrivilegedActionException pae) {

          }
        } else {
          ServiceReference ref = bCtx.getServiceReference(ThreadPoolManager.class.getName());
          if (ref != null) {
            thpool = (ThreadPoolManager) bCtx.getService(ref);
          }
        }
        // Bits 4 and 16 are set before execute so concurrent modify calls return early; without a
        // pool the save runs here.
        modified |= 4 + 16; // TIMER_REGISTERED | WAITING_THREAD
        if (thpool == null) {
          timer(1);
        } else {
          thpool.execute(this, "DB store");
        }
        return;
      }
    }

    // Timed path: one registration at a time (bit 4), and none before the framework has started
    // (bit 2).
    if ((modified & 4) != 0) {
      return; // TIMER_REGISTERED
    } else if ((modified & FW_CLEAN_RESTART) == 0) {
      return;
    } else if (savetime == 0) {
      timer(1);
    } else {
      modified |= 4; // TIMER_REGISTERED
      if (timerTracker == null) {
        timer(1);
      } else {
        Timer timer = getTimer();
        if (timer == null) {
          timer(1);
        } else {
          try {
            // savetime is passed as the delay; if registration throws, the save runs immediately
            // instead.
            timer.addNotifyListener(this, 5, 0, savetime, 2);
          } catch (RuntimeException re) {
            // shouldn't happen
            log.debug(logPrefix + "Error using Timer", re);
            timer(1);
          }
        }
      }
    }
  }

  static Timer getTimer() {
    if (DBActivator.security) {
      // Under security, the activator's privileged action is chosen by the lock code
      // (DBActivator_getTime obtains the Timer); a privileged failure falls back to the tracker.
      activator.lock(DBActivator.DBActivator_getTime);
      try {
        return (Timer) AccessController.doPrivileged(activator);
      } catch (PrivilegedActionException pea) {

      }
    }
    // Without security, or after a failed privileged call, the tracker is asked; it returns null
    // when no Timer is tracked, and callers then save at once.
    return (Timer) timerTracker.getService();
  }

  /**
   * For a custom root both separator characters are mapped to the platform's; otherwise the
   * framework's BundleContext.getDataFile is used, which may return null.
   */
  private File getDataFile(String file) {
    if (isCustom) {
      if (File.separatorChar != '\\') {
        file = file.replace('\\', File.separatorChar);
      }
      if (File.separatorChar != '/') {
        file = file.replace('/', File.separatorChar);
      }
      return new File(root, file);
    } else {
      return bCtx.getDataFile(file);
    }
  }

  /**
   * Restores the newest matching index/data pair from the backup directory onto the live files and
   * returns true, or returns false when no pair remains. The first call lists the directory. Each
   * later call first deletes the pair it restored last time, since that pair then failed to load.
   */
  boolean findBackup() {
    boolean hasBackups = false;
    if (backupDir == null) {
      backupDir = isCustom ? new File(root, "backup") : getDataFile("backup");

      // Find the most recent backup
      hasBackups = backupDir.isDirectory();
      if (hasBackups) {
        backups = backupDir.list();
        if (backups != null) {
          backupCount = backups.length;
          backupFiles = new File[backups.length];
          for (int i = 0; i < backupFiles.length; i++) {
            backupFiles[i] = new File(backupDir, backups[i]);
          }
        }
      }
    } else { // restoring the previous backup failed
      bData.delete();
      bIndex.delete();
    }

    // Each pass takes the newest unused file by lastModified and looks for its partner among the
    // rest.
    backupLoop: while (backupCount > 0) {
      long date = 0L;
      File f = null;
      String name = null;
      int chosen = -1;
      for (int i = 0; i < backupFiles.length; i++) {
        if (backupFiles[i] == null) {
          // This file is already used.
          continue;
        }
        long cdate = backupFiles[i].lastModified();
        // Picks the newest file; only the file finally chosen is marked used, after the scan.
        if (date == 0L || cdate > date) {
          date = cdate;
          f = backupFiles[i];
          name = backups[i];
          chosen = i;
        }
      }
      // Only the file finally chosen is marked used, after the scan.
      backupFiles[chosen] = null;
      // if we have a state here we shall have a pair of
      // files(data and index) else we shall delete the name file
      backupCount--;
      boolean data = name.endsWith("data");
      for (int i = 0; i < backupFiles.length; i++) {
        if (backupFiles[i] == null) {
          // This file is already used.
          continue;
        }
        if (backupFiles[i] == f)
          continue;

        // Backup names are a timestamp followed by "index" or "data", as copyFiles writes them, so
        // a partner must share the chosen name minus its 4- or 5-letter suffix. Example: chosen
        // "123data" compares its first 3 characters with "123index" and matches.
        if ((data && backups[i].endsWith("index")) || backups[i].endsWith("data")) {
          if (name.regionMatches(0, backups[i], 0, name.length() - (data ? 4 : 5))) {
            // We have a match;
            backupCount--;
            try {
              if (data) {
                bIndex = backupFiles[i];
                bData = f;
                restore(bIndex, f);
              } else {
                bIndex = f;
                bData = backupFiles[i];
                restore(f, bData);
              }
            } catch (Throwable t) {
              // restore failed, try the next backup
              log.error(logPrefix + NLS.fmt("Error restoring backup files {0}, {1}", backups[i], name), t);
              backupFiles[i].delete();
              f.delete();
              continue backupLoop;
            }
            return true;
          }
        }
      }
      // no matching pair found for this file
      f.delete();
    } // While backupCount >0
    if (hasBackups && useLog) {
      log.info(logPrefix + "No more backup files found!");
    }
    // Reset so that the next call lists the directory afresh.
    backupDir = null;
    return false;
  }

  /**
   * Both copies get the same millisecond timestamp prefix, which is what findBackup uses to pair
   * them.
   */
  private void copyFiles(File dir) throws IOException {
    String timeStamp = Long.toString(System.currentTimeMillis());
    InputStream indexIn = new FileInputStream(indexf);
    InputStream dataIn = new FileInputStream(dataf);
    OutputStream indexOut = new FileOutputStream(dir + File.separator + timeStamp + "index");
    OutputStream dataOut = new FileOutputStream(dir + File.separator + timeStamp + "data");
    saveFile(indexIn, indexOut);
    saveFile(dataIn, dataOut);
    indexIn.close();
    indexOut.close();
    dataIn.close();
    dataOut.close();
  }

  /**
   * Writes a new pair first and deletes the old files only after the copy succeeded, so a failed
   * copy keeps the earlier backups. The old names are listed before copying, so the new pair is
   * not among those deleted.
   */
  void backup() {
    if (backupDir == null) {
      backupDir = isCustom ? new File(root, "backup") : getDataFile("backup");
    }

    if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
      log.error(logPrefix + NLS.fmt("Can't create backup dir {0}", backupDir.getPath()), null);
      backupDir = null;
      return;
    }
    String[] old = backupDir.list();
    try {
      copyFiles(backupDir);
    } catch (Throwable ioException) {
      log.error(logPrefix + "Error creating backup", ioException);
      return;
    }
    // no errors so far
    // delete all old savings
    File oldF = null;
    if (old != null) {
      for (int i = 0; i < old.length; i++) {
        oldF = new File(backupDir, old[i]);
        if (!oldF.delete()) {
          log.error(logPrefix + NLS.fmt("Error deleting old backup file {0}", oldF.getPath()), null);
        }
      }
    }
  }

  /**
   * Copies the backup pair over the live files; FileOutputStream truncates the targets first.
   */
  void restore(File bIndex, File bData) throws IOException {
    if (useLog) {
      log.info(logPrefix + NLS.fmt("Loading backup files {0} : {1}", bIndex.getAbsoluteFile(), bData.getAbsoluteFile()));
    }
    InputStream indexIn = new FileInputStream(bIndex);
    InputStream dataIn = new FileInputStream(bData);

    OutputStream indexOut = new FileOutputStream(indexf);
    OutputStream dataOut = new FileOutputStream(dataf);

    saveFile(indexIn, indexOut);
    saveFile(dataIn, dataOut);
    indexIn.close();
    indexOut.close();
    dataIn.close();
    dataOut.close();
  }

  /**
   * Unbuffered mode writes through small buffered proxies: 30 bytes hold exactly one index record,
   * and both proxies are flushed per write. Buffered mode needs no output wrappers, because save
   * writes through indexrf and datarf directly.
   */
  void open() throws IOException {
    try {
      setIndexrf(new RandomAccessFile(indexf, "rw"));
      setDatarf(new RandomAccessFile(dataf, "rw"));
      if (baos == null) {
        read_datarf = datarf;
        proxy_read_datarf = new RASInProxy(read_datarf, proxyBufSize);
        buff_indexrf = new BufferedOutputStream(new RASOutProxy(indexrf), 30);
        buff_datarf = new BufferedOutputStream(new RASOutProxy(datarf), 1024);
      } else {
        read_datarf = (singleDataRF) ? datarf : new RandomAccessFile(dataf, "r");
        proxy_read_datarf = new RASInProxy(read_datarf, proxyBufSize);
      }
      closed = false;
    } catch (IOException ioExc) {
      // On failure, whatever was opened is closed again before the error is logged and rethrown.
      try {
        close0(false, true);
      } catch (Exception ignore) {
      }
      log.fault(LOG, logPrefix + "Error opening files", ioExc);
      throw ioExc;
    }
  }

  /**
   * Needs more than 100 free blocks and no active transaction, plus free space over half of dataL
   * when unbuffered or over 90% when buffered, and above DATA_FREE_LENGTH when that is set.
   * Example: dataL 1000 with dataFree 600 qualifies unbuffered but not buffered.
   */
  private boolean needsDefragmentation() {
    // no defragmentation while a transaction is active
    return (isInTransaction == 0)
        && (free.size() > 100)
        && (((baos == null)
            && (dataFree > (dataL / 2)) && ((DATA_FREE_LENGTH == -1) || (dataFree > DATA_FREE_LENGTH))) ||
        ((baos != null)
            && (dataFree > (0.9 * dataL)) && ((DATA_FREE_LENGTH == -1) || (dataFree > DATA_FREE_LENGTH))
        ));
  }

  /**
   * Rewrites all live nodes compactly into temp files, depth first, and gives them new sequential
   * ids from 0. The temp contents are then copied over the live files, not renamed, and the
   * in-memory state is swapped. Under security the same work runs as privileged action DBImpl_modify.
   */
  void defragment(boolean security) throws Exception {
    // Under security the activator's privileged action selected by DBImpl_modify does the work for
    // this DB; a checked exception from it is unwrapped and rethrown.
    if (security) {
      activator.lock(DBActivator.DBImpl_modify);
      activator.db_param = this;
      try {
        AccessController.doPrivileged(activator);
        return;
      } catch (PrivilegedActionException pae) {
        Exception exc = pae.getException();
        throw (exc == null) ? pae : exc;
      }
    }

    OutputStream nio, ndo;
    File newindexf = null;
    File newdataf = null;
    // With an empty tree the current map is kept and the new files hold only the header.
    HashIntObjNS newInfos = infos;
    int id = 0;
    InfoElement newFirst = null;

    defragmentCounter++;
    try { // try/catch_ioe_1

      newDataL = 0;
      newIndexL = 8;
      newindexf = getDataFile(indexfName + "new");
      newdataf = getDataFile(datafName + "new");

      if ((newindexf.exists() && !newindexf.delete()) || (newdataf.exists() && !newdataf.delete()))
        throw new IOException("[DB] Can't defragment DB: tmp files can't be deleted");

      nio = new FileOutputStream(newindexf);
      ndo = new FileOutputStream(newdataf);
      BufferedOS bndo = null;
      BufferedOS bnio = null;

      try {
        bndo = new BufferedOS(ndo);
        bnio = new BufferedOS(nio);
        // write transaction index:
        PDataStream.writeLong(-1, bnio);
        if (first != null) {
          // Capacity is at least twice the current count, and never below 11.
          newInfos = new HashIntObjNS(Math.max(2 * infos.size(), 11), 0.75);
          InfoElement info = first;
          // New ids start at 0 and follow depth-first order; top-level nodes keep parent -1.
          InfoElement newInfo = newFirst = new InfoElement(0, -1, this);

          while (true) {
            // writeInfo returns the next unused id, which becomes the id of the next top-level
            // node.
            id = writeInfo(info, newInfo, newInfos, bnio, bndo);
            if ((info = info.next) == null) {
              break;
            }
            newInfo = newInfo.next = new InfoElement(id, -1, this);
          }
        }
      } finally {
        try { // try/catch_ioe_2
          if (bnio != null)
            bnio.close();
          if (bndo != null)
            bndo.close();
        } // try/catch_ioe_2
        catch (Throwable ioExc) {
          log.fault(LOG, logPrefix + "Defragment error ", ioExc);
        }
      }

      // The live files are closed before being overwritten. The journal is not saved, because
      // writeInfo already copied unsaved journal data into the temporary files and the journal is
      // emptied below.
      close0(false, false);

      boolean deleteRename = true;
      // Copy files
      try { // try/catch_ioException
        // Contents are copied rather than renamed, so indexf and dataf keep naming the same files.
        if (newdataf != null) {
          replaceFileContents(newdataf, dataf);
        }
        if (newindexf != null) {
          replaceFileContents(newindexf, indexf);
        }
      } // try/catch_ioException
      catch (IOException exc) {
        deleteRename = false;
      }
      if (!deleteRename) {
        throw new IOException("[DB] Can't defragment DB: IO error while copying data from temporary files");
      }

      // Delete tmp files
      if ((newdataf != null && !newdataf.delete())) {
        deleteRename = removeFileContents(newdataf);
      }
      if (newindexf != null && !newindexf.delete()) {
        deleteRename = removeFileContents(newindexf) && deleteRename;
      }
      if (!deleteRename) {
        throw new IOException("[DB] Can't defragment DB: tmp files can't be deleted");
      }
      // The files are reopened before the in-memory state is swapped; the new files have no gaps,
      // so both free lists start empty.
      open();

      newID = id;
      free.removeAllElements();
      freeIndex.removeAllElements();
      infos = newInfos;
      first = newFirst;

      dataFree = 0;
      dataL = newDataL;
      indexL = newIndexL;

      // The journal is discarded, and raising iteration makes every journal position stored in
      // older elements stale for streamFromBuffer and writeInfo.
      if (baos != null) {
        baos.buffers = null;
        baos.offset = 0;
        baos.iteration++;
        baos.counter = 0;
      }
    }
    catch (Throwable ioe) {
      // The counter is undone and the files are reopened if they were closed. The in-memory tree
      // is swapped only after success, so it is unchanged here.
      defragmentCounter--;
      if (closed) {
        open();
      }
      if (newindexf != null)
        newindexf.delete();
      if (newdataf != null)
        newdataf.delete();
      log.warning("[DB] Unexpected exception in defragment", ioe);
      throw (ioe instanceof IOException) ? (IOException) ioe : new IOException(ioe.toString());
    }
  }

  /**
   * Truncates the file to zero length; returns false if it cannot be opened or truncated.
   */
  private boolean removeFileContents(File file) {
    try {
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      try {
        raf.setLength(0);
      } finally {
        raf.close();
      }
      return true;
    } catch (IOException ioe) {
      return false;
    }
  }

  /**
   * Truncates the target and copies the source into it in 8 KB chunks; both handles are closed
   * even on failure.
   */
  private void replaceFileContents(File fsource, File ftarget) throws IOException {
    byte[] buf = new byte[8192];
    RandomAccessFile source = new RandomAccessFile(fsource, "rw");
    RandomAccessFile target = new RandomAccessFile(ftarget, "rw");
    try {
      target.setLength(0); // clear the content of the target file;
      source.seek(0);
      while (true) {
        int rd = source.read(buf);
        if (rd <= 0)
          break;
        target.write(buf, 0, rd);
      }
    } finally {
      source.close();
      target.close();
    }
  }

  /**
   * Chooses File.renameTo, or a copy followed by a delete when useRename is false.
   */
  private static boolean rename0(File f1, File f2) {
    return !useRename ? renameTo(f1, f2) : f1.renameTo(f2);
  }

  /**
   * Replaces any existing target, copies the source into it, and reports success only when the
   * source was deleted and the target exists.
   */
  private static boolean renameTo(File f1, File f2) {
    try {
      if (f2.exists()) {
        f2.delete();
      }
      saveFile(new FileInputStream(f1), new FileOutputStream(f2));

      return f1.delete() && f2.exists();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Copies until read returns -1, then closes the source and then the destination, even when the
   * copy fails.
   */
  private static void saveFile(InputStream source, OutputStream dest) throws IOException {
    try {
      byte[] buf = new byte[8192];
      for (int n = source.read(buf); n >= 0; n = source.read(buf)) {
        dest.write(buf, 0, n);
      }
    } catch (EOFException eof) {
    } finally {
      try {
        source.close();
      } finally {
        dest.close();
      }
    }
  }

  /**
   * Writes info and its whole subtree depth-first into the temporary streams, giving consecutive
   * ids starting at newInfo.id, and returns the next unused id. Example: a node with two children
   * gets id 0, the children get 1 and 2, and 3 is returned.
   */
  private int writeInfo(InfoElement info, InfoElement newInfo, HashIntObjNS infos, BufferedOS nio, BufferedOS ndo)
      throws IOException {
    // writing index as infoElement
    nio.write(1); // Info element marker! free:0 used:1;
    int id = newInfo.id;

    int parentid = newInfo.parent;

    PDataStream.writeInt(id++, nio);
    PDataStream.writeInt(parentid, nio);
    PDataStream.writeLong(newInfo.address = newDataL, nio);
    // transaction ID:
    PDataStream.writeLong(-1, nio);

    newInfo.name = info.name;
    newInfo.nameL = info.nameL;
    int len;
    // data
    if (info.dataOff != -1 && info.dataIteration == baos.iteration && info.dataIndex >= baos.stored) {
      int off = info.dataOff + 13;
      int index = info.dataIndex - baos.stored;
      if (off > baos.buffer.length) {
        index++;
        off -= baos.buffer.length;
      }
      int len1 = len = (info.itype == DB.EMPTY) ? info.nameL : info.length;

      while (len1 > 0) {
        // The last buffer is the live baos.buffer, and earlier ones come from baos.buffers.
        if ((index + baos.stored) == baos.counter) {
          ndo.write(baos.buffer, off, len1);
          break;
        } else {
          byte[] buffer = (byte[]) baos.buffers.elementAt(index);
          int towrite = (len1 > (buffer.length - off)) ? (buffer.length - off) : len1;
          ndo.write(buffer, off, towrite);
          len1 -= towrite;
          off = 0;
          index++;
        }
      }
    } else {
      // Saved data is copied from the data file at its current address.
      datarf.seek(info.address);
      ndo.read(datarf, (len = (info.itype == DB.EMPTY) ? info.nameL : info.length));
    }
    // Records are packed back to back, so the next one starts where this one ended.
    newDataL += len;

    nio.write(newInfo.itype = info.itype);
    PDataStream.writeInt(newInfo.length = info.length, nio);

    // Index slots are sequential after the 8-byte header.
    newInfo.indexAddr = newIndexL;
    newIndexL += 30;

    infos.put(newInfo.id, newInfo);

    // Children receive ids right after their parent's and point to the parent's new id.
    InfoElement next = info.first;
    if (next != null) {
      parentid = newInfo.id;
      newInfo = newInfo.first = new InfoElement(id, parentid, this);
      id = writeInfo(next, newInfo, infos, nio, ndo);
      for (next = next.next; next != null;) {
        newInfo = newInfo.next = new InfoElement(id, parentid, this);
        id = writeInfo(next, newInfo, infos, nio, ndo);
        next = next.next;
      }
    }

    return id;
  }

  /**
   * Refuses to close the activator's main instance and does nothing when already closed; otherwise
   * it saves and closes under the DB lock.
   */
  protected void close() {
    if (activator.db == this) { // should never happen
      log.error("[DB] Prevented attempt to close the main DB instance!", new Exception());
      return;
    }
    if (this.closed)
      return;
    boolean locked = lock();
    try {
      close0(true, true);
    } finally {
      if (locked)
        unlock();
    }
  }

  /**
   * closed is set before saving so timer calls stop starting new work. save(true) waits for any
   * running writer, then the files are closed; the read handle is closed separately only when it
   * is a separate file.
   */
  void close0(boolean save, boolean closefs) {
    closed = true;

    if (save && baos != null) {
      if (debug) {
        begin();
      }
      try {
        save(true);
      } catch (Throwable ioExc) {
        if (critical) {
          log.fault(FW_CLEAN_RESTART, logPrefix + "Save Error ", ioExc);
        } else {
          log.error(logPrefix + "Save Error ", ioExc);
        }
      }
      if (debug) {
        end(1, "CLOSE");
      }
      if (!closed)
        return;
    }

    try {
      if (indexrf != null) {
        indexrf.close();
      }
    }
    // Exception here no resource leak
    catch (Throwable ioExc) {
      log.fault(LOG, logPrefix + "Error closing file ", ioExc);
    }
    try {
      if (datarf != null) {
        datarf.close();
      }
      if (baos != null && !singleDataRF) {
        if (read_datarf != null) {
          read_datarf.close();
        }
      }
    }
    // Exception here no resource leak
    catch (Throwable ioExc) {
      log.fault(LOG, logPrefix + "Error closing file ", ioExc);
    }
  }

  /**
   * Forces both files to the storage device when enabled; the first SyncFailedException disables
   * syncing for good.
   */
  private void synchFD() {
    if (canSynch) {
      try {
        if (indexrfFD != null) {
          indexrfFD.sync();
        }
        if (datarfFD != null) {
          datarfFD.sync();
        }
      } catch (SyncFailedException sfe) {
        canSynch = false;
        log
            .warning(
                logPrefix
                    + "[DB] The explicit DB synchronization failed. The reason can be either because the system does not support "
                    + "this feature or because the system cannot guarantee that all the buffers have been synchronized "
                    + "with physical media. The further explicit synchronization will be disabled.",
                sfe);
      }
    }
  }

  /**
   * Prepends info to its parent's child list or to the top-level list, so loading reverses sibling
   * order. A node with an unknown parent is removed from infos and left out of the tree.
   */
  private void insertInTree(InfoElement info) {
    if (info.parent != -1) {
      InfoElement parentInfo = (InfoElement) infos.get(info.parent);
      if (parentInfo == null) {
        // Error
        infos.remove(info.id);
        return;
      } else {
        info.next = parentInfo.first;
        parentInfo.first = info;
      }
    } else {
      info.next = first;
      first = info;
    }
  }

  /**
   * Object entry point: checks the value, stores it in the val and invalid fields for write, and
   * runs the write under the DB lock. The finally releases the journal lock, calls modify while
   * still holding the DB lock, and then releases the DB lock.
   */
  protected void setValue(String root, String[] name, Object val, byte type, InfoElement invalid) throws IOException {
    boolean locked = lock();
    b_locked = false;
    try {
      // Only DB.EMPTY may carry null; object arrays are limited to String[] and Externalizable[],
      // while primitive arrays pass.
      if (val == null && !(type == DB.EMPTY))
        throw new IllegalArgumentException("Value can be null only if type is DB.EMPTY!");
      if (((val instanceof Object[]) && !((val instanceof String[]) || (val instanceof Externalizable[]))))
        throw new IllegalArgumentException(NLS.fmt("Type not Supported: {0}", val.getClass().getName()));
      this.val = val;
      this.invalid = invalid;
      setValue(root, name, type);
    } finally {
      this.val = null;
      this.invalid = null;
      if (debug) {
        end(0, root);
      }
      if (b_locked) {
        baos.unlock();
      }
      modify();
      if (locked) {
        unlock();
      }
    }
  }

  /**
   * Common write path for all setters. joinTransaction may release and retake the DB lock while it
   * waits in the transaction queue, so the closed check comes after it.
   */
  void setValue(String root, String[] name, byte type) throws IOException {
    joinTransaction(true, true);

    if (closed) {
      throw new IOException("DB Closed.");
    }
    if (debug) {
      begin();
    }
    if (baos != null) {
      baos.lock();
      b_locked = true;
    }
    // Any array value sets bit 0 of the type, which write and readVal treat as the array flag.
    if (val != null && val.getClass().isArray()) {
      type = (byte) (type | 1);
    }
    // An Externalizable[] is stored as one Externalizable wrapper of type EXTERN.
    if (type == 21) { // array of externalizables
      type = DB.EXTERN;
      val = new ExternalizableArray((Externalizable[]) val);
    }
    setInfo(root, name, type);

    // Unbuffered writes are synced after each change when syncing is enabled.
    if (baos == null) {
      synchFD();
    }
  }

  /**
   * The primitive overloads leave val as it is, which is null outside the Object overload's call,
   * so write takes i_val, l_val or d_val.
   */
  protected void setValue(String root, String[] name, int val, InfoElement invalid) throws IOException {
    boolean locked = lock();
    b_locked = false;
    try {
      i_val = val;
      this.invalid = invalid;
      setValue(root, name, DB.INT);
    } finally {
      this.invalid = null;
      if (debug) {
        end(0, root);
      }
      if (b_locked) {
        baos.unlock();
      }
      modify();
      if (locked) {
        unlock();
      }
    }
  }

  protected void setValue(String root, String[] name, long val, InfoElement invalid) throws IOException {
    boolean locked = lock();
    b_locked = false;
    try {
      l_val = val;
      this.invalid = invalid;
      setValue(root, name, DB.LONG);
    } finally {
      this.invalid = null;
      if (debug) {
        end(0, root);
      }
      if (b_locked) {
        baos.unlock();
      }
      modify();
      if (locked) {
        unlock();
      }
    }
  }

  protected void setValue(String root, String[] name, double val, InfoElement invalid) throws IOException {
    boolean locked = lock();
    b_locked = false;
    try {
      d_val = val;
      this.invalid = invalid;
      setValue(root, name, DB.DOUBLE);
    } finally {
      this.invalid = null;
      if (debug) {
        end(0, root);
      }
      if (b_locked) {
        baos.unlock();
      }
      modify();
      if (locked) {
        unlock();
      }
    }
  }

  /**
   * Creates or updates the node at name under root. find returns the deepest existing node, and
   * c[0] is the first missing segment. Missing segments before the last become EMPTY nodes, and
   * the last gets the value. Example: with a/b existing, setting a/b/c/d creates EMPTY c under b
   * and then d under c.
   */
  private void setInfo(String root, String[] name, byte type) throws IOException {

    int[] c = new int[] { 0 };
    InfoElement parentInfo;
    InfoElement next;

    InfoElement info = find(root, name, c);
    if (c[0] != name.length && name[c[0]] != null) {
      if (info == null) {
        // Without a root the first segment is a top-level name, and c[0] moves past it.
        if (root == null) {
          root = name[c[0]++];
        }
        if (name.length == c[0]) {
          if (invalid == null) {
            info = new InfoElement(newID++, -1, type, root, this);
          } else {
            // The caller's element is reused; inside a transaction it is marked modified 1 and
            // listed so rollback removes it.
            info = invalid;
            info.itype = type;
            if (isInTransaction == 1) {
              info.modified = 1;
              modifiedInfos.addElement(info);
            }
          }
          write(info, type, true);
          infos.put(info.id, info);
          if (first == null) {
            first = info;
          } else {
            // New top-level nodes are appended at the end of the list, unlike insertInTree, which
            // prepends.
            for (next = first; next.next != null; next = next.next);
            next.next = info;
          }
          return;
        } else {
          info = new InfoElement(newID++, -1, DB.EMPTY, root, this);
          write(info, DB.EMPTY, true);
          infos.put(info.id, info);
          if (first == null) {
            first = info;
          } else {
            for (next = first; next.next != null; next = next.next);
            next.next = info;
          }
        }
      }

      parentInfo = info;
      int len = c[0];
      // Creates one EMPTY node for each missing segment except the last.
      while ((len + 1) < name.length && name[len + 1] != null) {
        info = new InfoElement(newID++, parentInfo.id, DB.EMPTY, name[len], this);
        write(info, DB.EMPTY, true);
        infos.put(info.id, info);
        if (parentInfo.first == null) {
          parentInfo.first = info;
        } else {
          for (next = parentInfo.first; next.next != null; next = next.next);
          next.next = info;
        }

        parentInfo = info;
        len++;
      }

      if (invalid == null) {
        info = new InfoElement(newID++, parentInfo.id, type, name[len], this);
      } else {
        info = invalid;
        info.parent = parentInfo.id;
        info.itype = type;
        if (isInTransaction == 1) {
          info.modified = 1;
          modifiedInfos.addElement(info);
        }
      }

      write(info, type, true);
      infos.put(info.id, info);

      if (parentInfo.first == null) {
        parentInfo.first = info;
      } else {
        for (next = parentInfo.first; next.next != null; next = next.next);
        next.next = info;
      }
      return;
    }

    // Existing node: inside a transaction copyInfo swaps in an EMPTY copy with the same id and
    // keeps the original for rollback. The write below then stores the value in the copy and
    // releases the placeholder's range.
    if (isInTransaction == 1) {
      info = copyInfo(info, DB.EMPTY, null, info.parent);
    }
    write(info, type, false);
  }

  /**
   * Computes the record length (name bytes plus value bytes), reserves an address with
   * getNewAddress, writes the name and value to the chosen stream, releases the old range for an
   * existing node, and writes the index record. Example: name "ab" with an INT value gives nameL 4
   * and newLen 8.
   */
  protected void write(InfoElement info, int type, boolean isNew) throws IOException {

    OutputStream dataOut = writePrepare(info, type, isNew);

    boolean data_flushed = false;
    int newLen = 0;
    long newAddress = 0;

    // types without arrays:
    if ((type & 1) == 0) {
      switch (type) {
      case DB.EMPTY:
        newLen = info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        break;
      case DB.STRING:
        // utflen counts the 2-byte prefix, matching writeUTF for both the name and the value.
        newLen = info.nameL + utflen((String) val);
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        PDataStream.writeUTF((String) val, dataOut);
        break;
      case DB.INT:
        newLen = 4 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        // val is non-null when the Object setter passed an Integer; the int setter leaves it null
        // and i_val is used.
        PDataStream.writeInt((val != null) ? ((Integer) val).intValue() : this.i_val, dataOut);
        break;
      case DB.SHORT:
        newLen = 2 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        PDataStream.writeShort(((Short) val).shortValue(), dataOut);
        break;
      case DB.LONG:
        newLen = 8 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        PDataStream.writeLong((val != null) ? ((Long) val).longValue() : this.l_val, dataOut);
        break;
      case DB.BOOLEAN:
        newLen = 1 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        dataOut.write(((Boolean) val).booleanValue() ? 1 : 0);
        break;
      case DB.BYTE:
        newLen = 1 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        dataOut.write(((Byte) val).byteValue());
        break;
      case DB.CHARACTER:
        newLen = 2 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        PDataStream.writeChar(((Character) val).charValue(), dataOut);
        break;
      case DB.FLOAT:
        newLen = 4 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        PDataStream.writeFloat(((Float) val).floatValue(), dataOut);
        break;
      case DB.DOUBLE:
        newLen = 8 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        PDataStream.writeDouble((val != null) ? ((Double) val).doubleValue() : this.d_val, dataOut);
        break;
      case DB.EXTERN:
        // The EXTERN length is unknown until the object is serialized.
        newAddress = info.address;
        try {
          if (baos == null) {
            // Unbuffered: the object is serialized into the reusable tmp first to learn its
            // length, then written and flushed; tmp is reset in finally so the next use starts
            // empty.
            if (tmp == null) {
              tmp = new ByteArrayOutputStream();
            }
            PDataStream.writeUTF(info.name, tmp);
            ((Externalizable) val).writeObject(tmp);
            byte[] data = tmp.toByteArray();
            newLen = data.length;
            newAddress = getNewAddress(newLen);
            if (buff_datarf == null) {
              throw new IOException("Closed");
            }
            buff_datarf.write(data);
            buff_datarf.flush();
            data_flushed = true;
          } else {
            // Buffered: baos.write returns the byte count. The swap leaves info.address as it was
            // before baos.write, and puts into newAddress the value baos.write left in
            // info.address.
            newLen = baos.write((Externalizable) val, info);
            // Swap bytearray with file
            long tmpaddress = info.address;
            info.address = newAddress;
            newAddress = tmpaddress;
          }
        } catch (IOException ioExc) {

          log.error(logPrefix + "Error while writing externalizable object", ioExc);
          throw ioExc;
        } catch (RuntimeException re) {
          log.error(logPrefix + "Error while writing externalizable object", re);
          throw re;
        } catch (Throwable t) {
          log.error(logPrefix + "Error while writing externalizable object", t);
          // Throwables other than IOException and RuntimeException are rethrown as IOException
          // with the same message.
          throw new IOException(t.getMessage());
        } finally {
          if (tmp != null) {
            tmp.reset();
          }
        }
        break;
      default:
        break;
      }
    } // types with arrays:
    else {
      // type - 1 removes the array flag, giving the element type.
      switch (type - 1) {
      case DB.STRING:
        String[] strings = (String[]) val;
        // String arrays carry a 4-byte count. Other arrays have none, and readVal derives the
        // count from the byte length.
        newLen = info.nameL + 4;
        for (int i = 0; i < strings.length; i++) {
          newLen += utflen(strings[i]);
        }
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        PDataStream.writeInt(strings.length, dataOut);
        for (int i = 0; i < strings.length; i++) {
          PDataStream.writeUTF(strings[i], dataOut);
        }
        break;
      case DB.INT:
        int[] arr = (int[]) val;
        newLen = arr.length * 4 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        for (int i = 0; i < arr.length; i++) {
          PDataStream.writeInt(arr[i], dataOut);
        }
        break;
      case DB.SHORT:
        short[] shorts = (short[]) val;
        newLen = shorts.length * 2 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        for (int i = 0; i < shorts.length; i++) {
          PDataStream.writeShort(shorts[i], dataOut);
        }
        break;
      case DB.LONG:
        long[] longs = (long[]) val;
        newLen = longs.length * 8 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        for (int i = 0; i < longs.length; i++) {
          PDataStream.writeLong(longs[i], dataOut);
        }
        break;
      case DB.BOOLEAN:
        boolean[] booleans = (boolean[]) val;
        newLen = booleans.length + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        for (int i = 0; i < booleans.length; i++) {
          dataOut.write(booleans[i] ? 1 : 0);
        }
        break;
      case DB.BYTE:
        byte[] barr = (byte[]) val;
        newLen = barr.length + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        dataOut.write(barr, 0, barr.length);
        break;
      case DB.CHARACTER:
        char[] chars = (char[]) val;
        newLen = chars.length * 2 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        for (int i = 0; i < chars.length; i++) {
          PDataStream.writeChar(chars[i], dataOut);
        }
        break;
      case DB.FLOAT:
        float[] floats = (float[]) val;
        newLen = floats.length * 4 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        for (int i = 0; i < floats.length; i++) {
          PDataStream.writeFloat(floats[i], dataOut);
        }
        break;
      case DB.DOUBLE:
        double[] doubles = (double[]) val;
        newLen = doubles.length * 8 + info.nameL;
        newAddress = getNewAddress(newLen);
        PDataStream.writeUTF(info.name, dataOut);
        for (int i = 0; i < doubles.length; i++) {
          PDataStream.writeDouble(doubles[i], dataOut);
        }
        break;
      default:
        break;
      }
    }

    // The old range is released only after the new one was reserved, so this write never reuses
    // its own old bytes.
    if (!isNew) {
      addEmpty(info.address, info.length);
    }
    writeIndex(info, type, isNew, data_flushed, newLen, newAddress);
  }

  /**
   * Records where the value starts in the journal (buffer index, iteration, offset), so reads can
   * be served from it until a save. EXTERN skips this and gets buff_datarf, which the EXTERN
   * branch of write does not use in buffered mode.
   */
  private OutputStream writePrepare(InfoElement info, int type, boolean isNew) {
    OutputStream dataOut;
    if (isNew) {
      info.nameL = utflen(info.name);
    }
    if (baos != null && type != DB.EXTERN) {
      info.dataIndex = baos.counter;
      info.dataIteration = baos.iteration;
      info.dataOff = baos.offset;

      dataOut = baos;
    } else {
      dataOut = buff_datarf;
    }
    return dataOut;
  }

  /**
   * Chooses the index slot (a reused free slot for new nodes, the existing slot otherwise), writes
   * the 30-byte record to the file or to the journal, and then updates the element and extends
   * indexL or dataL when appending.
   */
  private void writeIndex(InfoElement info, int type, boolean isNew, boolean data_flushed, int newLen, long newAddress)
      throws IOException {
    long newIndexAddr = indexL;

    if (isNew) {
      // The most recently freed slot is reused first.
      if (freeIndex.size() > 0) {
        FreeBlock b = (FreeBlock) freeIndex.lastElement();
        freeIndex.removeElementAt(freeIndex.size() - 1);
        newIndexAddr = b.address;
      }
    } else {
      newIndexAddr = info.indexAddr;
    }

    // writing offsets to file
    OutputStream indexOut;
    boolean buff = (baos == null);
    if (buff) {
      // Unbuffered: pending data bytes are flushed before the index record that points at them is
      // written.
      if (!data_flushed) {
        buff_datarf.flush();
      }
      indexrf.seek(newIndexAddr);
      indexOut = buff_indexrf;
    } else {
      // Journal entry: op 1 plus the slot address, followed by the 30-byte record that save copies
      // verbatim.
      info.indexIndex = baos.counter;
      info.indexIteration = baos.iteration;
      info.indexOff = baos.offset;
      indexOut = baos;
      baos.write(1);
      PDataStream.writeLong(newIndexAddr, baos);
    }

    // Info element marker!
    indexOut.write(1); // free:0 used:1;
    // writing index as infoElement
    PDataStream.writeInt(info.id, indexOut);
    PDataStream.writeInt(info.parent, indexOut);
    PDataStream.writeLong(newAddress, indexOut);
    // transaction ID
    PDataStream.writeLong(info.pid, indexOut);
    indexOut.write(type);
    PDataStream.writeInt(newLen, indexOut);
    if (buff) {
      buff_indexrf.flush();
    }

    info.address = newAddress;
    info.indexAddr = newIndexAddr;
    info.length = newLen;
    info.itype = type;

    // The ends grow only when appending. Example: with indexL 68, a record placed at 68 moves
    // indexL to 98; data placed inside a free gap leaves dataL unchanged.
    if (info.indexAddr == indexL) {
      indexL += (30);
    }
    if (info.address == dataL) {
      dataL += info.length;
    }
    if (info.deleted) {
      info.deleted = false;
    }
  }

  /**
   * First fit over the sorted free list, shrinking or removing the chosen block. Otherwise it
   * appends at dataL, subject to maxL. Example: free [(40,10),(100,50)] and a need of 20 returns
   * 100 and leaves the block (120,30).
   */
  long getNewAddress(int newLength) throws IOException {
    long address = 0L;
    boolean found = false;
    if (free.size() > 0) {
      for (int i = 0; i < free.size(); i++) {
        FreeBlock b = (FreeBlock) free.elementAt(i);
        if (b.size >= newLength) {
          // place found;
          address = b.address;
          if (b.size > newLength) {
            b.size -= newLength;
            b.address += newLength;
          } else {
            free.removeElementAt(i);
          }
          found = true;
          break;
        }
      }
    }
    if (!found) {
      // Example: maxL 1000, dataL 900, indexL 98 and a need of 10 gives 1008 > 1000, so it throws.
      if (maxL != 0 && (dataL + indexL + newLength) > maxL) {
        throw new IOException("DB max reached");
      }
      // !!! dataL instead of EOF !!!
      address = dataL;
    }

    // Unbuffered mode positions datarf. Buffered mode writes the 13-byte journal header (op 2,
    // address, length) that save replays.
    if (baos == null) {
      datarf.seek(address);
    } else {
      baos.write(2);
      PDataStream.writeLong(address, baos);
      PDataStream.writeInt(newLength, baos);
    }
    return address;
  }

  /**
   * Returns a stream over the value bytes while they are still in the unsaved journal (same
   * iteration and not yet stored), or null so the caller reads the data file.
   */
  InputStream streamFromBuffer(InfoElement info) {
    InputStream is = null;
    if (info.dataOff != -1 && info.dataIteration == baos.iteration && info.dataIndex >= baos.stored) {
      baos.lock();
      // Checked again after locking, because a save may have advanced stored or iteration since
      // the first test.
      if (!(info.dataIteration != baos.iteration || info.dataIndex < baos.stored)) {

        Vector buffers = null;
        // Skips the 13-byte journal header and the name, so the stream starts at the value.
        int read_off = info.dataOff + 13 + info.nameL;
        int index = info.dataIndex - baos.stored;
        if (read_off >= baos.buffer.length) {
          index++;
          read_off -= baos.buffer.length;
        }
        byte[] buffer;
        int len = info.length - info.nameL;
        int vector_size = (len + read_off) / (baos.buffer.length + 1);

        if (vector_size == 0) {
          if (baos.buffers == null || index == baos.buffers.size()) {
            buffer = baos.buffer;
            // Lending the live buffer sets shared, so save allocates a new buffer instead of
            // reusing it; readers clear the flag after reading.
            baos.shared = true;
          } else {
            buffer = (byte[]) baos.buffers.elementAt(index);
          }
        } else {
          buffer = (byte[]) baos.buffers.elementAt(index++);
          buffers = new Vector(vector_size);

          for (int i = 0; i < (vector_size - 1); i++) {
            buffers.addElement(baos.buffers.elementAt(index++));
          }
          if (index == baos.buffers.size()) {
            baos.shared = true;
            buffers.addElement(baos.buffer);
          } else {
            buffers.addElement(baos.buffers.elementAt(index));
          }
        }

        bais.init(buffer, read_off, len, buffers);
        is = bais;
      }
      baos.unlock();
    }
    return is;
  }

  /**
   * Returns null when the path is incomplete or the node is EMPTY.
   */
  protected Object getValue(String root, String[] name) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      int[] c = new int[] { 0 };
      InfoElement info = find(root, name, c);
      if (!(c[0] == name.length || name[c[0]] == null) || info.itype == DB.EMPTY) {
        return null;
      }
      return getValue(info);
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  protected double getDoubleValue(String root, String[] name) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      return getDoubleValue(findInfo(root, name, DB.DOUBLE));
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  protected long getLongValue(String root, String[] name) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      return getLongValue(findInfo(root, name, DB.LONG));
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  protected int getIntValue(String root, String[] name) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      return getIntValue(findInfo(root, name, DB.INT));
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  /**
   * Throws IllegalArgumentException when the path does not fully exist, or when itype is not -1
   * and differs from the node's type.
   */
  private final InfoElement findInfo(String root, String[] name, int itype) {
    int c[] = new int[] { 0 };
    boolean exists;
    InfoElement info = find(root, name, c);
    exists = c[0] == name.length || name[c[0]] == null;
    if (!exists) {
      throw new IllegalArgumentException("The node doesn't exist");
    }
    if (itype != -1 && info.itype != itype) {
      throw new IllegalArgumentException(NLS.fmt("The node is not the expected type {0} but {1}", Integer
          .toString(itype), Integer.toString(info.itype)));
    }
    return info;
  }

  /**
   * EXTERN nodes are refused. The value length is length - nameL, and reading starts just past the
   * name, from the journal when possible.
   */
  Object getValue(InfoElement info) throws IOException {
    if (info.itype == DB.EXTERN) {
      throw new IllegalArgumentException("Node Is Externalizable");
    }
    InputStream is = streamFromBuffer(info);
    Object result;
    if (is == null) {
      proxy_read_datarf.start(info.address + info.nameL, -1);
      result = readVal(info.itype, info.length - info.nameL, proxy_read_datarf);
    } else {
      result = readVal(info.itype, info.length - info.nameL, is);
      is.close();
      baos.shared = false; // bufferedStream does not close the stream
    }
    return result;
  }

  int getIntValue(InfoElement info) throws IOException {
    if (info.itype != DB.INT) {
      throw new IllegalArgumentException("Node Is Not Integer");
    }
    InputStream is = streamFromBuffer(info);
    int result;
    if (is == null) {
      proxy_read_datarf.start(info.address + info.nameL, -1);
      result = PDataStream.readInt(proxy_read_datarf);
    } else {
      result = PDataStream.readInt(is);
      is.close();
      baos.shared = false; // bufferedStream does not close the stream
    }
    return result;
  }

  long getLongValue(InfoElement info) throws IOException {
    if (info.itype != DB.LONG) {
      throw new IllegalArgumentException("Node Is Not Long");
    }
    InputStream is = streamFromBuffer(info);
    long result;
    if (is == null) {
      proxy_read_datarf.start(info.address + info.nameL, -1);
      result = PDataStream.readLong(proxy_read_datarf);
    } else {
      result = PDataStream.readLong(is);
      is.close();
      baos.shared = false; // bufferedStream does not close the stream
    }
    return result;
  }

  double getDoubleValue(InfoElement info) throws IOException {
    if (info.itype != DB.DOUBLE) {
      throw new IllegalArgumentException("Node Is Not Double");
    }
    InputStream is = streamFromBuffer(info);
    double result;
    if (is == null) {
      proxy_read_datarf.start(info.address + info.nameL, -1);
      result = PDataStream.readDouble(proxy_read_datarf);
    } else {
      result = PDataStream.readDouble(is);
      is.close();
      baos.shared = false; // bufferedStream does not close the stream
    }
    return result;
  }

  /**
   * Validates the target range, then returns -1 for a missing or EMPTY node, or else the number of
   * bytes read.
   */
  protected int getValue(String root, String[] name, byte[] byteArray, int off, int len) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      if (len < 0 || len > (byteArray.length - off)) {
        throw new IndexOutOfBoundsException();
      }
      int[] c = new int[] { 0 };
      InfoElement info = find(root, name, c);
      if (!(c[0] == name.length || name[c[0]] == null) || info.itype == DB.EMPTY) {
        return -1;
      }
      return getValue(info, byteArray, off, len);
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  /**
   * Clamps the request to the value's size. Example: length 20 and nameL 6 allow at most 14 bytes.
   */
  int getValue(InfoElement info, byte[] byteArray, int off, int len) throws IOException {

    if (len > (info.length - info.nameL)) {
      len = info.length - info.nameL;
    }

    InputStream is = streamFromBuffer(info);
    int read;
    if (is == null) {
      proxy_read_datarf.start(info.address + info.nameL, -1);
      read = proxy_read_datarf.read(byteArray, off, len);
    } else {
      read = is.read(byteArray, off, len);
      is.close();
      baos.shared = false; // bufferedStream does not close the stream
    }
    return read;
  }

  protected void getValue(String root, String[] name, Externalizable val) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      int[] c = new int[] { 0 };
      InfoElement info = find(root, name, c);
      if (!(c[0] == name.length || name[c[0]] == null)) {
        throw new IllegalArgumentException("No Such Node");
      }
      getValue(info, val);
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  protected void getValue(String root, String[] name, Externalizable[] val) throws IOException {
    getValue(root, name, new ExternalizableArray(val));

  }

  /**
   * On the file path the stream is bounded to the value length, and the proxy field is replaced by
   * a new one; on the journal path bais is replaced. Either way readObject gets a stream that the
   * field no longer refers to.
   */
  void getValue(InfoElement info, Externalizable val) throws IOException {
    if (info.itype == DB.EMPTY) {
      throw new IllegalArgumentException("Node Is Empty");
    }
    InputStream is = streamFromBuffer(info);
    if (is == null) {
      proxy_read_datarf.start(info.address + info.nameL, info.length - info.nameL);
      is = proxy_read_datarf;
      proxy_read_datarf = new RASInProxy(proxy_read_datarf);

    } else {
      bais = new ByteArrayIS();
    }
    try {
      val.readObject(is);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception exc) {
      throw (exc instanceof IOException) ? (IOException) exc : new IOException(exc.toString());
    } finally {
      is.close();
      if (baos != null) {
        baos.shared = false; // bufferedStream does not close the stream
      }
    }
  }

  /**
   * Decodes the value; type ^ 1 clears the array flag. Array counts come from the byte length,
   * except for String arrays, which carry their own. Example: an int array of 12 bytes gives 3
   * ints.
   */
  private Object readVal(int type, int length, InputStream is) throws IOException {
    if ((type & 1) == 0) {
      switch (type) {
      case DB.STRING:
        return PDataStream.readUTF(is);
      case DB.INT:
        return new Integer(PDataStream.readInt(is));
      case DB.SHORT:
        return new Short(PDataStream.readShort(is));
      case DB.LONG:
        return new Long(PDataStream.readLong(is));
      case DB.BOOLEAN:
        return (is.read() == 1) ? Boolean.TRUE : Boolean.FALSE;
      case DB.BYTE:
        return new Byte((byte) is.read());
      case DB.CHARACTER:
        return new Character(PDataStream.readChar(is));
      case DB.FLOAT:
        return new Float(PDataStream.readFloat(is));
      case DB.DOUBLE:
        return new Double(PDataStream.readDouble(is));
      }
    } else {
      switch (type ^ 1) {
      case DB.STRING:
        int len = PDataStream.readInt(is);
        String[] strings = new String[len];
        for (int i = 0; i < strings.length; i++) {
          strings[i] = PDataStream.readUTF(is);
        }
        return strings;
      case DB.INT:
        int[] ints = new int[length / 4];
        for (int i = 0; i < ints.length; i++) {
          ints[i] = PDataStream.readInt(is);
        }
        return ints;
      case DB.SHORT:
        short[] shorts = new short[length / 2];
        for (int i = 0; i < shorts.length; i++) {
          shorts[i] = PDataStream.readShort(is);
        }
        return shorts;
      case DB.LONG:
        long[] longs = new long[length / 8];
        for (int i = 0; i < longs.length; i++) {
          longs[i] = PDataStream.readLong(is);
        }
        return longs;
      case DB.BOOLEAN:
        boolean[] booleans = new boolean[length];
        for (int i = 0; i < booleans.length; i++) {
          booleans[i] = (is.read() == 1);
        }
        return booleans;
      case DB.BYTE:
        byte[] bytes = new byte[length];
        is.read(bytes, 0, bytes.length);
        return bytes;
      case DB.CHARACTER:
        char[] chars = new char[length / 2];
        for (int i = 0; i < chars.length; i++) {
          chars[i] = PDataStream.readChar(is);
        }
        return chars;
      case DB.FLOAT:
        float[] floats = new float[length / 4];
        for (int i = 0; i < floats.length; i++) {
          floats[i] = PDataStream.readFloat(is);
        }
        return floats;
      case DB.DOUBLE:
        double[] doubles = new double[length / 8];
        for (int i = 0; i < doubles.length; i++) {
          doubles[i] = PDataStream.readDouble(is);
        }
        return doubles;
      }
    }
    throw new IOException(NLS.fmt("Bad type: {0}", Integer.toString(type)));
  }

  /**
   * For a missing path it returns a new detached InfoElement, which takes an id from newID; for an
   * existing one it sets the node's path and returns the node.
   */
  protected DBNode getNode(String root, String[] name) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      int[] c = new int[] { 0 };
      InfoElement info = find(root, name, c);
      if (!(c[0] == name.length || name[c[0]] == null)) {
        return new InfoElement(newID++, root, name, this);
      }
      info.setPath(root, name, 0, false);
      return info;
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  protected boolean isPresent(String root, String[] name) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      int[] c = new int[] { 0 };
      find(root, name, c);
      return c[0] == name.length || name[c[0]] == null;
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  /**
   * & 0x7e clears bit 0 (the array flag) and bit 7 of the stored type.
   */
  protected byte getType(String root, String[] name) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      int[] c = new int[] { 0 };
      InfoElement info = find(root, name, c);
      if (!(c[0] == name.length || name[c[0]] == null)) {
        throw new IOException("No Such Node");
      }
      return (byte) (info.itype & 0x7e);
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  protected boolean isArray(String root, String[] name) throws IOException {
    boolean locked = lock();
    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      int[] c = new int[] { 0 };
      InfoElement info = find(root, name, c);
      if (!(c[0] == name.length || name[c[0]] == null)) {
        throw new IOException("No Such Node");
      }
      return (info.itype & 1) != 0;
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  /**
   * An empty name deletes every child of the root node, or every top-level node when root is null;
   * a missing path is a no-op.
   */
  protected void delete(String root, String[] name) throws IOException {
    boolean locked = lock();
    boolean b_locked = false;
    try {
      joinTransaction(true, true);
      if (debug)
        begin();

      if (baos != null) {
        baos.lock();
        b_locked = true;
      }
      InfoElement info;
      int[] c = new int[] { 0 };
      info = find(root, name, c);
      if (name == null || name.length == 0) {
        InfoElement first;
        if (root == null)
          first = this.first;
        else
          first = info == null ? null : info.first;

        // removeInfo leaves next unchanged, so the walk continues after each removal.
        for (InfoElement toDelete = first; toDelete != null; toDelete = toDelete.next)
          removeInfo(toDelete, true);
      } else if (!(info == null || !(c[0] == name.length || name[c[0]] == null)))
        removeInfo(info, true);
    } finally {
      if (debug) {
        end(0, root);
      }
      if (b_locked) {
        baos.unlock();
      }
      modify();
      if (locked) {
        unlock();
      }
    }
  }

  /**
   * Marks the slot free (tag 0), either directly or through journal op 3 with the slot address,
   * and returns both the data range and the slot to the free lists.
   */
  private void delInfo(InfoElement info) throws IOException {
    if (baos == null) {
      indexrf.seek(info.indexAddr);
      indexrf.write(0);
    } else {
      baos.write(3);
      PDataStream.writeLong(info.indexAddr, baos);
    }
    info.deleted = true;
    addEmpty(info.address, info.length);
    freeIndex.addElement(new FreeBlock(info.indexAddr, 0));
  }

  /**
   * Removes info, and its subtree when asked, children first. Inside a transaction an original is
   * only marked 2 and listed for commit. Otherwise it leaves infos and the tree and its space is
   * freed.
   */
  void removeInfo(InfoElement info, boolean subtree) throws IOException {
    if (subtree) {
      for (InfoElement child = info.first; child != null; child = child.next)
        removeInfo(child, true);
    }

    if ((isInTransaction == 1) && (info.modified != 1)) {
      // modified state can be changed only during a transaction:
      info.modified = 2;
      modifiedInfos.addElement(info);

    }

    else {
      // if the info is removed in a transaction on an info which was already modified,
      // we retrieve the original info in infos table :
      if (info.modified == 1) {
        // Removing a copy made in this transaction puts its original back under the shared id.
        infos.put(info.id, info.originalInfo);
      }

      // an original replaced by its copy on commit shares the copy's id, which stays
      else if (infos.get(info.id) == info) {
        infos.remove(info.id);
      }

      // Remove info from the tree:
      removeFromTree(info);
      delInfo(info);

      // in order to release collectable objects
      info.modified = 0;
      info.originalInfo = null;
    }
  }

  // Removes info from the sibling list it belongs to
  private void removeFromTree(InfoElement info) {

    // Matches on both id and modified state, because a copy and its original share an id and may
    // sit in the same list.
    InfoElement parent = (InfoElement) infos.get(info.parent);

    if (parent == null) {
      if (first.id == info.id && (first.modified == info.modified)) {
        first = info.next;
      }

      else {
        removeFromList(first, info);
      }
    }

    else if (parent.first.id == info.id && (parent.first.modified == info.modified)) {
      parent.first = info.next;
    }

    else {
      removeFromList(parent.first, info);
    }

  }

  /**
   * Unlinks the matching element after the list head; it does nothing when no match is found.
   */
  private void removeFromList(InfoElement list, InfoElement info) {
    while (list.next != null) {
      if ((list.next.id == info.id) && (list.next.modified == info.modified)) {

        list.next = info.next;

        return;
      }

      list = list.next;
    }

  }

  /**
   * Follows the path from the top-level node named root, or name[0] when root is null, through
   * find0. It returns the deepest node reached and sets c[0] to the first unmatched segment.
   * Example: with a/b existing, [a,b,c] returns b with c[0] = 2. It returns null when the top node
   * is missing.
   */
  InfoElement find(String root, String[] name, int[] c) {
    InfoElement info = first;
    boolean found = false;
    int begin = 0;

    if (root == null) {
      if (name == null || name.length == 0) {
        return null;
      }
      root = name[0];
      begin = 1;
    }

    while (info != null) {
      if (debug && info.name == null) {
        throw info.debugException;
      }
      // Only a top-level node whose validity code is NODE_VALID counts as a match.
      if (info.name.equals(root) && info.getValidityCode(false) == InfoElement.NODE_VALID) {
        found = true;
        break;
      }
      info = info.next;
    }

    if (found && info != null) {

      if (name == null || name.length == 0) {
        return info;
      }

      for (c[0] = begin; c[0] < name.length && name[c[0]] != null; c[0]++) {
        InfoElement subinfo = info.find0(name[c[0]]);
        if (subinfo == null) {
          return info;
        }
        info = subinfo;
      }
      // end of the for cycle -> name.length == c[0]
      return info;
    }

    return null;
  }

  /**
   * Names of the valid top-level nodes, in list order.
   */
  List getNodes() {
    ArrayList nodes = new ArrayList(4);
    InfoElement info = first;

    while (info != null) {

      if (debug && info.name == null) {
        throw info.debugException;
      }

      if (info.isValid())
        nodes.add(info.name);
      info = info.next;
    }

    return nodes;
  }

  /**
   * NODE lists EMPTY children, KEY lists children with values, and ALL lists both; invalid nodes
   * are skipped.
   */
  protected String[] list(String root, String[] name, byte listWhat) throws IOException {
    boolean locked = lock();

    try {
      joinTransaction(true, false);
      if (closed) {
        throw new IOException("DB Closed.");
      }
      int[] c = new int[] { 0 };
      InfoElement info = find(root, name, c);

      InfoElement next;
      // With no root and an empty name the top level is listed; any other missing start yields an
      // empty array.
      if (info == null) {
        if (root != null || name.length != 0) {
          return DBWrapper.EMPTY_STRING_ARRAY;
        }
        next = first;
      } else {
        if (c[0] < name.length && name[c[0]] != null) {
          return DBWrapper.EMPTY_STRING_ARRAY;
        }
        next = info.first;
      }

      Vector v = new Vector(5);
      for (; next != null; next = next.next) {
        // NODE: empty nodes, KEY: nodes with values, ALL: all
        if ((listWhat == DB.NODE && next.itype == DB.EMPTY)
            || (listWhat == DB.KEY && next.itype != DB.EMPTY)
            || (listWhat == DB.ALL)) {
          if (next.isValid()) {
            v.addElement(next.name);
          }
        }
      }
      String[] listed = new String[v.size()];
      v.copyInto(listed);
      return listed;
    } finally {
      if (locked) {
        unlock();
      }
    }
  }

  /**
   * Re-creates each valued node of cr's subtree under root at relPath, recursing through the valid
   * children; intermediate nodes are created by setValue as needed.
   */
  private void moveToRoot0(String root, DBNode cr, List relPath) throws IOException {
    Object value = cr.getValue();
    if (value != null) {
      String spath[] = new String[relPath.size()];
      for (int j = 0; j < relPath.size(); j++) {
        spath[j] = (String) relPath.get(j);
      }
      setValue(root, spath, value, cr.getType(), null);
    }
    for (DBNode child = cr.firstChild(); child != null; child = child.next()) {
      if (child.isValid()) {
        relPath.add(child.getName());
        moveToRoot0(root, child, relPath);
        relPath.remove(relPath.size() - 1);
      }
    }
  }

  /**
   * Copies the node's subtree so the node sits directly under root, then deletes the original.
   * Example: root plus [x, y, z] becomes root plus [z]; a path shorter than 2 is left as is.
   */
  protected void moveToRoot(String root, String[] name) throws IOException {
    if (name.length < 2) {
      return;
    }

    List relPath = new ArrayList(2);
    relPath.add(name[name.length - 1]);
    DBNode cr = getNode(root, name);
    moveToRoot0(root, cr, relPath);
    delete(root, name);
  }

  /**
   * Both paths must fully exist. Inside a transaction a copy is made under the new parent;
   * otherwise the node is relinked and only its index record is rewritten.
   */
  protected void move(String root, String name[], String newparent[]) throws IOException {
    boolean locked = lock();
    boolean b_locked = false;
    try {
      joinTransaction(true, true);
      if (closed)
        throw new IOException("DB Closed.");
      if (name.length == 0 || name[0] == null)
        throw new IOException("Can't move root");
      if (debug)
        begin();
      int[] c;
      InfoElement newParent;
      c = new int[] { 0 };
      InfoElement info = find(root, name, c);
      if (c[0] != name.length && name[c[0]] != null)
        throw new IOException("No Such Node");
      c[0] = 0;
      newParent = find(root, newparent, c);
      if (c[0] != newparent.length && newparent[c[0]] != null)
        throw new IOException("The parent node doesn't exist!");
      if (isInTransaction == 1) {
        // The value is read before baos is locked; streamFromBuffer takes that lock itself.
        Object value = (info.itype == DB.EMPTY) ? null : getValue(info);
        if (baos != null) {
          baos.lock();
          b_locked = true;
        }
        copyInfo(info, info.itype, value, newParent.id);
        return;
      }
      // The node moves to the front of its new parent's list. The data is unchanged, so
      // data_flushed true skips the data flush and the same address and length are written back.
      removeFromTree(info);
      info.parent = newParent.id;
      info.next = newParent.first;
      newParent.first = info;
      writeIndex(info, info.itype, false, true, info.length, info.address);
      if (baos == null)
        synchFD();
    } finally {
      if (debug)
        end(0, root);
      if (b_locked)
        baos.unlock();
      modify();
      if (locked)
        unlock();
    }
  }

  /**
   * Replays the journal into the files. Each pass takes a snapshot of the journal bytes added
   * since the previous one under the baos lock, then applies them outside it, so writers can keep
   * appending meanwhile. It stops when a pass finds nothing new and bit 1 is clear.
   */
  protected void save(boolean waitToSave) {
    boolean s_locked = false;
    // this method has to be in a loop
    // because DBImpl may receive new request to
    // write before it have finished writing from previous one.
    while (true) {
      boolean locked = lock();
      try {
        // Waits for another writer to finish, or returns at once when waitToSave is false.
        while (!s_locked && (modified & 8) != 0) // WRITING == 8
        {
          if (!waitToSave) {
            return;
          }
          // The DB lock is released before waiting on the monitor so the writer can finish;
          // waiting lets that writer know it must notify.
          unlock();
          synchronized (this) {
            try {
              waiting++;
              wait();
            } catch (Exception exc) {
            }
            waiting--;
          }
          lock();
        }
        // Nothing left to write: bits 4, 8 and 16 are cleared and waiters are woken. Later passes
        // of this save end here too.
        if ((modified & 1) == 0) // DB_MODIFIED == 1
        {
          modified &= (~28);
          // Notify waiting threads
          synchronized (this) {
            if (waiting > 0) {
              notifyAll();
            }
          }
          if (debug) {
            log.debug(logPrefix + "[DB] All stored ", null);
          }
          return;
        }
        // Claims the writer role; bit 1 is cleared so that changes arriving during the replay set
        // it again and force another pass.
        modified |= 8; // WRITING
        modified &= ~1;// MODIFIED;
        s_locked = true;
      } finally {
        if (locked)
          unlock();
      }
      // index and offset mark where the previous snapshot ended: index counts full buffers past
      // baos.stored, and offset is the position within that buffer.
      int index = 0;
      int offset = 0;
      snap:
      while (true)
        // Here loop is somehow a snapshot algorithm for the main stream
        {
        baos.lock();
        try {
          int size = baos.counter - baos.stored;
          if (size == index) {
            // Everything has been replayed: the journal is reset, with a fresh buffer if the live
            // one is lent to a reader, and iteration++ sends later reads to the files.
            if (baos.offset == offset) {
              if (baos.shared) {
                baos.buffer = new byte[4096];
                baos.shared = false;
              }
              baos.offset = 0;
              baos.counter = 0;
              baos.stored = 0;
              baos.iteration++;
              baos.buffers = null;
              break snap;
            } else {
              if (debug) {
                log.debug(logPrefix + NLS.fmt("[DB] Start storing {0} bytes", Integer.toString(baos.offset - offset)),
                    null);
              }
              // Only the tail of the live buffer is new since the last snapshot.
              save_bais.init(baos.buffer, offset, baos.offset - offset, null);
              baos.stored += index;
              baos.buffers = null;
              index = 0;
            }
          } else {
            // The new bytes span buffers: the first from offset, then whole buffers, then the live
            // buffer up to baos.offset. Replayed buffers are removed and stored advances, and
            // index becomes the count of kept buffers, which is where the live buffer sits next
            // time.
            Vector buffers = new Vector(size - index);
            byte[] tosynch = (byte[]) baos.buffers.elementAt(index);
            int len = baos.buffer.length - offset;
            int i = index + 1;
            for (; i < size; i++) {
              buffers.addElement(baos.buffers.elementAt(i));
              len += baos.buffer.length;
            }
            if (baos.offset != 0) {
              buffers.addElement(baos.buffer);
              len += baos.offset;
            }
            if (debug) {
              log.debug(logPrefix + NLS.fmt("[DB] Start storing {0} bytes", Integer.toString(len)), null);
            }
            save_bais.init(tosynch, offset, len, buffers);
            baos.stored += index;
            int j = index - 1;
            while (j >= 0) {
              baos.buffers.removeElementAt(j--);
            }
            index = i - index;
          }
          offset = baos.offset;
        } finally {
          baos.unlock();
        }

        int b;
        long time = 0;
        while ((b = save_bais.read()) != -1) {
          if (debug) {
            time = Time.getTick();
          }
          try { // try/catch_ioExc
            long address;
            switch (b) {
            case 1: // indexrf.seek
              address = PDataStream.readLong(save_bais);
              indexrf.seek(address);
              if (debug)
                log.debug(NLS.fmt("[DB] Storing 30 bytes in index. eof: {0}",
                    (indexrf.getFilePointer() >= indexrf.length()) ? Boolean.TRUE : Boolean.FALSE), null);
              save_bais.save(30, indexrf);
              break;
            case 2: // datarf.seek
              address = PDataStream.readLong(save_bais);
              // With singleDataRF, readers share datarf, so its seek and write happen under the DB
              // lock.
              locked = singleDataRF && lock();
              try {
                datarf.seek(address);
                int dataLen = PDataStream.readInt(save_bais);
                if (debug)
                  log.debug(
                      logPrefix
                          + NLS.fmt(
                              "[DB] Storing {0} bytes in data. eof: {1}",
                              Integer.toString(dataLen),
                              (datarf.getFilePointer() >= datarf.length()) ? Boolean.TRUE : Boolean.FALSE),
                      null);
                save_bais.save(dataLen, datarf);
              }
              finally {
                if (locked)
                  unlock();
              }
              break;
            case 3: // indexForDelete
              address = PDataStream.readLong(save_bais);
              indexrf.seek(address);
              if (debug)
                log.debug(NLS.fmt("[DB] Storing 1 bytes in index (del index block). eof: {0}",
                    (indexrf.getFilePointer() >= indexrf.length()) ? Boolean.TRUE : Boolean.FALSE), null);
              // Op 3 frees an index slot by writing tag 0.
              indexrf.write(0);
              break;
            default:
              break;
            }
          }
          catch (Throwable ioExc) {
            // An IO error ends this save: bits 4, 8 and 16 are cleared and waiters are woken.
            log.error(logPrefix + "IO Error", ioExc);
            modified &= (~28);
            synchronized (this) {
              if (waiting > 0) {
                notifyAll();
              }
            }
            if (debug) {
              log.debug(logPrefix + NLS.fmt("[DB] done for {0}", Long.toString(Time.getTick() - time)), null);
              log.debug(logPrefix + "[DB] All stored ", null);
            }
            return;
          }
          if (debug) {
            log.debug(logPrefix + NLS.fmt("[DB] done for {0}", Long.toString(Time.getTick() - time)), null);
          }
        }
        // Each replayed chunk is followed by a sync when syncing is enabled.
        synchFD();
      }

    }
  }

  /**
   * Length of the modified UTF-8 encoding plus its 2-byte prefix: 1 byte for chars 1 to 0x7F, 3
   * above 0x7FF, and 2 otherwise, including char 0. Example: "aé" gives 2 + 1 + 2 = 5.
   */
  private short utflen(String str) {
    int strlen = str.length();
    short utflen = 2;
    int c;
    for (int i = 0; i < strlen; i++) {
      c = str.charAt(i);
      if ((c >= 0x0001) && (c <= 0x007F)) {
        utflen++;
      } else if (c > 0x07FF) {
        utflen += 3;
      } else {
        utflen += 2;
      }
    }
    return utflen;
  }

  // Simplest form of locking just for flushing thread
  synchronized boolean tryLock() {
    // Never waits: it fails if any thread, including this one, holds the lock. Thread.interrupted
    // also clears the interrupt flag.
    if (Thread.interrupted())
      return false;
    if (locked) {
      return false;
    }
    locker = Thread.currentThread();
    if (debug) {
      log.debug(logPrefix + NLS.fmt("[DB {0}] locked. Thread: {1}", root, Thread.currentThread()), null);
    }
    locked = true;
    return true;
  }

  /**
   * Blocks until the lock is free. It returns false without waiting when this thread already owns
   * the lock, so only the outermost caller unlocks; an interrupted thread also gets false.
   */
  synchronized boolean lock() {
    if (Thread.interrupted())
      return false;
    // Rechecked after every wake-up, because notifyAll wakes all waiting threads.
    while (locked) {
      try {
        if (locker != Thread.currentThread()) {
          lwaiting++;
          wait();
          lwaiting--;
        } else {
          return false;
        }
      } catch (Throwable ignore) {
        lwaiting--;
      }
    }
    locker = Thread.currentThread();
    if (debug) {
      log.debug(logPrefix + NLS.fmt("[DB {0}] locked. Thread: {1}", root, Thread.currentThread()), null);
    }
    locked = true;
    return true;
  }

  /**
   * Does nothing when the lock is not held, and throws Error when a thread other than the owner
   * calls it.
   */
  synchronized void unlock() {
    if (locker == null)
      return;
    if (locker != Thread.currentThread())
      throw new Error("Illegal Lock Usage : Only the lock owner thread can unlock the DB!");
    locked = false;
    locker = null;
    if (debug) {
      log.debug(logPrefix + "[DB] Unlocked.", null);
    }
    if (lwaiting > 0) {
      notifyAll();
    }
  }

  /**
   * Logs the whole tree, then the data and index free lists, at debug level.
   */
  protected void dumpAll() {
    log.debug("******* Dump Begin *******", null);
    InfoElement info = first;
    String off = "";

    // print tree
    while (info != null) {
      print(info, off);
      info = info.next;
    }

    // print free
    for (int i = 0; i < free.size(); i++) {
      FreeBlock b = ((FreeBlock) free.elementAt(i));
      log.debug("FREE address: " + b.address + " size: " + b.size, null);
    }

    // print free index
    for (int i = 0; i < freeIndex.size(); i++) {
      FreeBlock b = ((FreeBlock) freeIndex.elementAt(i));
      log.debug("FREE IND address: " + b.address + " size: " + b.size, null);
    }

    log.debug("******* Dump End *******", null);
  }

  /**
   * Logs one node and its value, except for EMPTY and EXTERN nodes, then its children indented two
   * more spaces.
   */
  private void print(InfoElement info, String off) {
    log.debug(off + " INFO name: " + info.name + " id: " + info.id + " parent: " + info.parent + " length: "
        + info.length + " addr: " + info.address + " indexAddr: " + info.indexAddr + " pid: " + info.pid, null);
    if (info.itype != DB.EMPTY) if (info.itype != DB.EXTERN)
      try {
        log.debug(off + "Data is: " + getValue(info), null);
      } catch (IOException e) {
        log.warning(NLS.fmt("Error while getting value for InfoElement {0}", info.toString()), e);
      }
    off += "  ";
    info = info.first;
    while (info != null) {
      print(info, off);
      info = info.next;
    }
  }

  /**
   * Pairs with end to time a write, store or defragment.
   */
  void begin() {
    time = Time.getTick();
  }

  /**
   * Type 2 is labelled as a defragment, 1 as a store, and anything else as a write.
   */
  void end(int type, String root) {
    log.debug(
        ((type == FW_CLEAN_RESTART) ? "[DB] Defragment time " : ((type == 1) ? "[DB] Store time " : "[DB] Write time "))
            + (Time.getTick() - time) + " BID: " + root + " : " + Thread.currentThread() + " modified:" + modified,
        null);
    if (strace) { // "mbs.db.writeDebug.stackTrace"
      new Exception("***").printStackTrace();
    }
  }

  /**
   * Writes a new element with the same id under parent, holding value, and puts it in place of
   * info for the rest of the transaction. The fields val, i_val, l_val and d_val are saved first
   * and restored even if write fails.
   */
  InfoElement copyInfo(InfoElement info, int type, Object value, int parent) throws IOException {
    // changing values to values from the transaction is valid only
    // during the method write() :
    Object val = this.val;
    int ival = this.i_val;
    long lval = this.l_val;
    double dval = this.d_val;

    InfoElement newInfo = new InfoElement(info.id, parent, type, info.name, this);

    this.val = value;

    // restore the values even if write() fails :
    try {
      write(newInfo, type, true);
    } finally {
      this.val = val;
      this.i_val = ival;
      this.l_val = lval;
      this.d_val = dval;
    }

    // The copy takes over info's children by reference.
    newInfo.first = info.first;
    // originalInfo always points at the element from before the transaction: when info is itself a
    // copy, its original is kept.
    newInfo.originalInfo = (info.modified == 1) ? info.originalInfo : info;

    // On an original, removeInfo only marks it 2 for commit; on an earlier copy, it deletes that
    // copy and restores the original in infos. Then the new copy is registered and prepended to
    // its parent's list.
    removeInfo(info, false);
    infos.put(newInfo.id, newInfo);
    insertInTree(newInfo);

    return newInfo;
  }

  /**
   * Only a transaction whose status is 0 counts; otherwise null.
   */
  TransactionContext getTransaction() {
    if (activator.transMan != null) {
      TransactionContext transaction = activator.transMan.getTransaction();
      if ((transaction != null) && (transaction.getStatus() == 0)) {
        return transaction;
      }
    }
    return null;

  }

  /**
   * Serializes this DB between transactions. A caller outside any transaction passes through
   * unless it writes while a transaction is running. A transaction's first call queues it, waits
   * for its turn, and makes it current.
   */
  void joinTransaction(boolean locked, boolean write) throws IOException {

    synchronized (transactionQueue) {
      TransactionContext transaction = getTransaction();
      // -2 stands for "no transaction".
      long pid = transaction == null ? -2 : transaction.getPid();
      if ((pid == -2 && (isInTransaction == 0 || (write == false))) || (pid == currentTransactionPid))
        return;

      // Registers this DB with the transaction, so its commit or rollback is called later.
      if (pid != -2)
        transaction.join(this);

      transactionQueue.add(new Long(pid));
      // The DB lock is released while queued, so the running transaction can keep working.
      if (locked)
        unlock();
      if (pid != ((Long) transactionQueue.getFirst()).longValue())
        waitTransaction(pid);
      if (locked)
        lock();
      // A writer outside any transaction only needed to wait its turn; it leaves the queue and
      // wakes the next waiter.
      if (pid == -2) {
        transactionQueue.removeFirst();
        transactionQueue.notify();
      } else {
        // The pid is written into the index header; initDB drops records stamped with it if the
        // transaction never ends.
        isInTransaction = 1;
        currentTransactionPid = pid;
        try {
          indexrf.seek(0);
          writeLong(indexrf, pid);
        } catch (IOException e1) {
          log.error(logPrefix + "Failed to write in index file", e1);
        }
      }

    }
  }

  /**
   * Waits on the queue in slices of transactionTimeout ms (5000 by default). Any wake-up while a
   * transaction is active removes this entry and throws. Otherwise it returns once this entry
   * heads the queue, or passes the notification on.
   */
  private void waitTransaction(long transaction) throws IOException {
    while (true) {
      try {
        transactionQueue.wait(transactionTimeout);
      } catch (InterruptedException e) {
        log.error(logPrefix + "Transaction interrupted", e);
      }
      if (isInTransaction > 0) {
        transactionQueue.remove(new Long(transaction));
        throw new IOException("The DB is not able to execute this operation!");
      }
      if (transaction == ((Long) transactionQueue.getFirst()).longValue())
        return;
      transactionQueue.notify();
    }
  }

  /**
   * Clears the transaction state, dequeues the finished transaction, resets the header to -1
   * unless closed, and wakes the next waiter.
   */
  private void stopTransaction() {

    synchronized (transactionQueue) {
      modifiedInfos = new Vector(5);
      transactionQueue.removeFirst();
      isInTransaction = 0;
      currentTransactionPid = -1;
      if (!closed) {
        try {
          indexrf.seek(0);
          writeLong(indexrf, -1);
        } catch (IOException e1) {
          log.error(logPrefix + "Failed to write in index file", e1);
        }
      }
      transactionQueue.notify();
    }
  }

  @Override
  public void prepare(TransactionContext transaction) throws Exception {
  }

  /**
   * Makes the transaction's changes final, saves them synchronously, then ends the transaction; a
   * closed DB only ends it.
   */
  @Override
  public void commit(TransactionContext transaction) {
    if (closed) {
      stopTransaction();
      return;
    }

    boolean b_locked = false;
    try {
      if (baos != null) {
        baos.lock();
        b_locked = true;
      }

      // start commiting:
      isInTransaction = 2;
      // isInTransaction is 2 here, so removeInfo deletes at once instead of deferring; the list is
      // walked in reverse order.
      for (int i = modifiedInfos.size() - 1; i >= 0; i--) {
        InfoElement info = (InfoElement) modifiedInfos.elementAt(i);
        if (info == null)
          continue;

        // Originals and nodes deleted in the transaction are removed now; copies only have their
        // flags cleared.
        if (info.modified == 2) // removed in the transaction
        {
          try {
            removeInfo(info, false);
          } catch (IOException e) {
            log.error(logPrefix + "Failed to remove info on commit.", e);
          }
        }

        info.modified = 0;
        info.originalInfo = null;
      }
    } finally {
      if (b_locked) {
        baos.unlock();
      }

      modify();
    }

    // The save finishes before stopTransaction clears the header, so the header still names this
    // transaction until its records are on disk.
    if (baos != null) {
      if (debug) {
        begin();
      }
      try {
        save(true);
      } catch (Throwable ioExc) {
        if (critical) {
          log.fault(FW_CLEAN_RESTART, logPrefix + "Save Error ", ioExc);
        } else {
          log.error(logPrefix + "Save Error ", ioExc);
        }
      }
      if (debug) {
        end(1, "CLOSE");
      }
    }

    stopTransaction();
  }

  /**
   * Undoes the transaction: copies and nodes created in it are removed, then the journal is saved
   * and the transaction ends.
   */
  @Override
  public void rollback(TransactionContext transaction) {
    if (closed) {
      stopTransaction();
      return;
    }

    boolean b_locked = false;
    try {
      if (baos != null) {
        baos.lock();
        b_locked = true;
      }

      // start rollbacking:
      isInTransaction = 2;
      for (int i = modifiedInfos.size() - 1; i >= 0; i--) {
        InfoElement info = (InfoElement) modifiedInfos.elementAt(i);
        if (info == null)
          continue;

        // removeInfo on a copy restores its original in infos. Originals marked 2 just have their
        // flags cleared and stay in the tree.
        if (info.modified == 1) // setValue()
        {
          try {
            removeInfo(info, false);
          } catch (IOException e) {
            log.error(logPrefix + "Failed to remove info on rollback.", e);
          }
        }

        info.modified = 0;
        info.originalInfo = null;
      }
    } finally {
      if (b_locked) {
        baos.unlock();
      }

      modify();
    }

    if (baos != null) {
      if (debug) {
        begin();
      }
      try {
        save(true);
      } catch (Throwable ioExc) {
        if (critical) {
          log.fault(FW_CLEAN_RESTART, logPrefix + "Save Error ", ioExc);
        } else {
          log.error(logPrefix + "Save Error ", ioExc);
        }
      }
      if (debug) {
        end(1, "CLOSE");
      }
    }

    stopTransaction();
  }
}
