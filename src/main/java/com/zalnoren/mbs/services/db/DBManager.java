package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

/**
 * The interface DBManager defines methods for management of data bases.
 *
 */
public interface DBManager
{
  /**
   * The constant instance name of main data base.
   */
  public static final String MAIN_DB = "<main>";

  /**
   * Open DB file in custom root and returns instance of DB.
   *@param root - custom root folder with data.
   *@return the DB object to access to data base in custom root folder.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public DB getCustomDB(File root) throws IOException;

  /**
   * Open DB file in custom root and returns instance of DB.
   *@param root - custom root folder with data.
   *@param critical - if false, the data base is not critical.
   *@return the DB object to access to data base in custom root folder.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public DB getCustomDB(File root, boolean critical) throws IOException;

  /**
   * Open DB file (alias.db) in specify root and returns instance of DB.
   * If the data base alias to be exist and the this alias is for DB in some other root
   * so both DB-s to be closed -- use root from parameters as a new root;
   * this data base to be returned.
   * If the data base alias to be exist and in distinct roots to be DB-s with equals aliases, the IOException will be arise.
   * @param alias - alias of the data base.
   *@param root - custom root folder with data.
   *@return the DB object to access to data base in custom root folder.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public DB getCustomDB(String alias, File root) throws IOException;

  /**
   * Open DB file (alias.db) in specify root and returns instance of DB.
   * If the data base alias to be exist and the this alias is for DB in some other root
   * so both DB-s to be closed -- use root from parameters as a new root;
   * this data base to be returned.
   * If the data base alias to be exist and in distinct roots to be DB-s with equals aliases, the IOException will be arise.
   * @param alias - alias of the data base.
   *@param root - custom root folder with data.
   *@param criticalAllSync - if false, the data base is not critical.
   *@return the DB object to access to data base in custom root folder.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public DB getCustomDB(String alias, File root, boolean criticalAllSync) throws IOException;

  /**
   * Open the existed (or new) data base with specify alias.
   * @param alias - alias of the data base.
   *@return the DB object to access to data base in default root folder.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public DB getCustomDB(String alias) throws IOException;

  /**
   * Open the existed (or new) data base with specify alias.
   * @param alias - alias of the data base.
   *@param criticalAllSync - if false, the data base is not critical.
   *@return the DB object to access to data base in default root folder.
   *@throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public DB getCustomDB(String alias, boolean criticalAllSync) throws IOException;

  /**
   * Cancel access to DB. A data from this DB data become no available.
   * The DB object should be closed. Empty
   * calls of this method no generating any errors
   * (if the DB object previously be referred as closed too).
   * @param dbCustom - DB for close.
   * @throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public void ungetCustomDB(DB dbCustom) throws IOException;

  /**
   * Cancel access to DB. A data from this DB data become no available.
   * The DB object should be closed. Empty
   * calls of this method no generating any errors.
   * @param alias - alias of DB for close.
   * @throws IOException when data base is not accessible, if any error occured or some part of data is damaged.
   */
  public void ungetCustomDB(String alias) throws IOException;
  
  /**
   * Set to any custom open data base a current state.
   * @throws IOException when the data base is not accessible or if any error occured.
   */
  public void save() throws IOException;
  
  /**
   * List of all custom data basis.
   * @return array with aliases for all custom data bases from DBManager.
   */
  public String[] listCustomDBAliases();
  
  /**
   * List of active created custom data basis.
   * @return array with aliases for all opened custom data bases from DBManager.
   */
  public String[] listActiveCustomDBAliases();
  
  /**
   * This method delete the file and alias record for specifying custom data base.
   *@param dbCustom - DB for remove.
   *@return true when delete success.
   */
  public boolean deleteCustomDB(DB dbCustom);
  
  /**
   * This method delete the file and alias record for specifying custom data base.
   * @param alias - alias of DB for remove.
   *@return true when remove success.
   */
  public boolean deleteCustomDB(String alias);
}
