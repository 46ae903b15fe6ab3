package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's Externalizable: an object that writes itself to a stream and reads
 * itself back from one.
 */
public interface Externalizable {
  void writeObject(OutputStream os) throws Exception;

  void readObject(InputStream is) throws Exception;
}
