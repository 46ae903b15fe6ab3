package com.zalnoren.mbs.services.transaction;

/**
 * Stand-in for the maker's TransactionManager service interface; no bundle here provides it.
 */
public interface TransactionManager {
  TransactionContext getTransaction();
}
