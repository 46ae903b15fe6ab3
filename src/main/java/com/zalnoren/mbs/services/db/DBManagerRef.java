/*
 * Static facade that forwards each DBManager operation to the instance held in DBActivator.DBMan,
 * so callers need no manager reference of their own. Every method calls check() first, which reads
 * that field again on each call. When the field is null, the method throws IOException instead of
 * failing with a NullPointerException.
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.mbs.impl.services.db.DBActivator;

import java.io.File;
import java.io.IOException;

/**
 * The class DBManagerRef defines methods for auto check an existing of DBManager instance.
 *
 */
public class DBManagerRef
{

  public static DB getCustomDB(File root) throws IOException {
    return check().getCustomDB(root);
  }

  public static DB getCustomDB(File root, boolean criticalAllSync) throws IOException {
    return check().getCustomDB(root, criticalAllSync);
  }

  public static DB getCustomDB(String alias, File root) throws IOException {
    return check().getCustomDB(alias, root);
  }

  public static DB getCustomDB(String alias, File root, boolean criticalAllSync) throws IOException {
    return check().getCustomDB(alias, root, criticalAllSync);
  }

  public static DB getCustomDB(String alias) throws IOException {
    return check().getCustomDB(alias);
  }

  public static DB getCustomDB(String alias, boolean criticalAllSync) throws IOException {
    return check().getCustomDB(alias, criticalAllSync);
  }

  public static void ungetCustomDB(DB dbCustom) throws IOException {
    check().ungetCustomDB(dbCustom);
  }

  public static void ungetCustomDB(String alias) throws IOException {
    check().ungetCustomDB(alias);
  }

  public static void save() throws IOException {
    check().save();
  }

  /**
   * DBManager declares no IOException for this method; it appears here only because check() can
   * throw it, as in the other listing and delete wrappers below.
   */
  public static String[] listCustomDBAliases() throws IOException  {
    return check().listCustomDBAliases();
  }

  public static String[] listActiveCustomDBAliases() throws IOException  {
    return check().listActiveCustomDBAliases();
  }

  public static boolean deleteCustomDB(DB dbCustom) throws IOException  {
    return check().deleteCustomDB(dbCustom);
  }

  public static boolean deleteCustomDB(String alias) throws IOException  {
    return check().deleteCustomDB(alias);
  }

  /**
   * Reads the field once into a local, so the null test and the returned value use the same
   * reference even if the field changes meanwhile.
   */
  private static DBManager check() throws IOException
  {
    DBManager dbManager = DBActivator.DBMan;

    if(dbManager == null)
      throw new IOException("DBManager Instance not found !!!");

    return dbManager;
  }
}
