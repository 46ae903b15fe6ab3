/*
 * Forwards writes to the wrapped stream and throws IOException("Closed") once out is null.
 */
package com.zalnoren.mbs.impl.services.db;

import java.io.IOException;
import java.io.OutputStream;

class OS extends OutputStream {
  OutputStream out;

  public OS(OutputStream out) {
    this.out = out;
  }

  public void write(int i) throws IOException {
    if (out != null) {
      out.write(i);
    } else {
      throw new IOException("Closed");
    }
  }

  public void write(byte[] buff, int off, int len) throws IOException {
    if (out != null) {
      out.write(buff, off, len);
    } else {
      throw new IOException("Closed");
    }
  }
}
