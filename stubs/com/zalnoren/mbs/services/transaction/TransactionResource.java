package com.zalnoren.mbs.services.transaction;

/**
 * Stand-in for the maker's TransactionResource interface: a resource that joined a transaction.
 */
public interface TransactionResource {
  void prepare(TransactionContext transaction) throws Exception;

  void commit(TransactionContext transaction);

  void rollback(TransactionContext transaction);
}
