/*
 * Buffers reads from a RandomAccessFile within a window set by start, which seeks to an address
 * and sets a byte limit. read, read(byte[],...) and skip serve bytes from the buffer, refill it
 * through fill, and count each byte against len. When the limit reaches zero, or close sets it to
 * zero, they return -1.
 */
package com.zalnoren.mbs.impl.services.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class RASInProxy extends InputStream {
  RandomAccessFile ras;
  int pos;
  /**
   * A negative len means no limit; 0 means the window is used up.
   */
  int len = -1;
  int all;
  byte[] buffer;
  boolean eof = false;

  public RASInProxy(RandomAccessFile ras, int size) {
    this.ras = ras;
    buffer = new byte[size];
  }

  /**
   * Shares the file and buffer with old but starts with empty positions and no limit; reads
   * through either one change the shared buffer.
   */
  public RASInProxy(RASInProxy old) {
    this.ras = old.ras;
    this.buffer = old.buffer;
  }

  public int read() {
    if (len == 0)
      return -1;
    // The buffer is exhausted, so refill it unless end of file was already seen.
    if (pos == all) {
      if (eof || !fill()) {
        return -1;
      }
    }
    int read = buffer[pos++] & 0xFF;
    len--;
    return read;
  }

  public int read(byte[] bytes, int off, int len) {
    if (this.len == 0) {
      return -1;
    }
    int read = 0;
    // A positive limit caps the request, e.g. len 10 with 4 left reads at most 4.
    if (this.len > 0 && len > this.len) {
      len = this.len;
    }
    do {
      if (pos == all) {
        if (eof || !fill()) {
          // Returns -1 only if nothing was copied, otherwise the partial count.
          if (read == 0 && len > 0) return -1;
          return read;
        }
      }
      int toCopy = all - pos;
      if (toCopy > len)
        toCopy = len;
      System.arraycopy(buffer, pos, bytes, off, toCopy);
      off += toCopy;
      pos += toCopy;
      read += toCopy;
      len -= toCopy;
      this.len -= toCopy;
    } while (len > 0);
    return read;
  }

  /**
   * Loops until the buffer is full or a read returns nothing or throws; either of these sets eof.
   * It reports whether any bytes arrived.
   */
  boolean fill() {
    all = 0;
    pos = 0;
    for (;;) {
      int read;
      try {
        read = ras.read(buffer, all, buffer.length - all);
      } catch (Exception exc) {
        read = -1;
      }
      if (read <= 0) {
        eof = true;
      } else {
        all += read;
        if (all != buffer.length) {
          continue;
        }
      }
      break;
    }
    return all > 0;
  }

  /**
   * Seeks past the buffered bytes and stops at the file length; the skipped bytes count against
   * the limit, and it returns -1 once the limit is used up.
   */
  public long skip(long toSkip) throws IOException {
    if (len == 0)
      return -1;
    if (len > 0 && toSkip > len)
      toSkip = len;
    if (len > 0)
      len -= toSkip;

    long left = all - pos;
    if (toSkip <= left) {
      pos += toSkip;
      return toSkip;
    } else {
      long skipped = left;
      all = pos = 0;
      if (eof) {
        return skipped;
      }
      toSkip -= left;
      long fpos = ras.getFilePointer();
      left = ras.length() - fpos;
      if (toSkip > left) {
        eof = true;
        return skipped + left;
      }
      ras.seek(fpos + toSkip);
      return skipped + toSkip;
    }
  }

  /**
   * Must be called before reading: it clears the buffer and eof so the next read refills from the
   * new address.
   */
  public void start(long address, int len) throws IOException {
    ras.seek(address);
    pos = all = 0;
    eof = false;
    this.len = len;
  }

  public void close() {
    len = 0;
  }
}
