package com.zalnoren.mbs.impl.services.db;

/**
 * This class represent free block in the database.
 */
class FreeBlock {
  /** The address of the block. */
  protected long address;

  /** The size of free block. */
  protected int size;

  /**
   * Create new free block.
   * 
   * @param addr The address of free block.
   * @param size The size of free block.
   */
  public FreeBlock(final long addr, final int size) {
    this.address = addr;
    this.size = size;
  } // FreeBlock

  /**
   * This return next block address.
   * 
   * @return address Address of next block.
   */
  public long getNext() {
    // The block covers the range from address up to, but not including, this value. Example:
    // address 100 with size 20 gives 120.
    return address + size;
  } // getNext

  public String toString() {
    return "{address " + address + " : size " + size + "}";
  } // toString

} // FreeBlock
