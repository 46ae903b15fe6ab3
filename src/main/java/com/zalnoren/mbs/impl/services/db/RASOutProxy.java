/*
 * Adapts a RandomAccessFile to OutputStream, writing at its current file pointer.
 */
package com.zalnoren.mbs.impl.services.db;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class RASOutProxy extends OutputStream {
  RandomAccessFile ras;

  public RASOutProxy(RandomAccessFile ras) {
    this.ras = ras;
  }

  public void write(int i) throws IOException {
    ras.write(i);
  }

  public void write(byte[] bytes, int off, int len) throws IOException {
    ras.write(bytes, off, len);
  }
}
