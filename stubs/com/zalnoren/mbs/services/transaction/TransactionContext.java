package com.zalnoren.mbs.services.transaction;

/**
 * Stand-in for the maker's TransactionContext interface: status 0 is an active transaction.
 */
public interface TransactionContext {
  int getStatus();

  long getPid();

  void join(TransactionResource resource);
}
