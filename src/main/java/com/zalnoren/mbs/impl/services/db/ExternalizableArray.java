package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores an array of Externalizable as one EXTERN value: the elements are written one after
 * another in array order and read back into the same elements in the same order.
 */
class ExternalizableArray implements Externalizable {
  Externalizable[] array;

  public ExternalizableArray(Externalizable[] array) {
    this.array = array;
  }

  public void writeObject(OutputStream os) throws Exception {
    for (int i = 0; i < array.length; i++) {
      array[i].writeObject(os);
    }
  }

  public void readObject(InputStream is) throws Exception {
    // No count or separator is stored, so the array read into must hold as many ready elements as
    // were written, in the same order.
    for (int i = 0; i < array.length; i++) {
      array[i].readObject(is);
    }
  }
}
