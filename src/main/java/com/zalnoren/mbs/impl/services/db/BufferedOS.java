/*
 * Copies bytes from a RandomAccessFile straight into the inherited output buffer, writing each
 * full buffer to the wrapped stream with no extra array.
 */
package com.zalnoren.mbs.impl.services.db;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class BufferedOS extends BufferedOutputStream {

    public BufferedOS(OutputStream out) {
      super(out);
    }

    public void read(RandomAccessFile raf, int len) throws IOException {
      int l;
      // While more bytes remain than free space, fill the free space, write the whole buffer and
      // restart at zero; a remainder that exactly fits stays buffered.
      while(len > (l = buf.length - count)) {
        raf.readFully(buf, count, l);
        len -= l;
        out.write(buf, 0, buf.length);
        count = 0;
      }

      raf.readFully(buf, count, len);
      count += len;
    }
}
