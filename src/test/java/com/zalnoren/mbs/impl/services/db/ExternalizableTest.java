/*
 * Stores Externalizable values as EXTERN, singly and as an array, and reads them back into objects
 * the caller makes; a second test checks that a stored value's stream stops at its end and that
 * RASInProxy returns -1 past the end of its file.
 */
package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;

public class ExternalizableTest {
  @Rule
  public FelixHost host = new FelixHost();

  /**
   * Writes its int, then its label, through PDataStream; readObject must read them in that same
   * order.
   */
  static class Point implements Externalizable {
    int x;
    String label;

    Point(int x, String label) {
      this.x = x;
      this.label = label;
    }

    public void writeObject(OutputStream os) throws Exception {
      PDataStream.writeInt(x, os);
      PDataStream.writeUTF(label, os);
    }

    public void readObject(InputStream is) throws Exception {
      x = PDataStream.readInt(is);
      label = PDataStream.readUTF(is);
    }
  }

  /** Skips the int of a Point and keeps the bytes after it, up to the end of the stream. */
  static class Tail implements Externalizable {
    /**
     * Collects every byte handed over after the skipped int.
     */
    ByteArrayOutputStream rest = new ByteArrayOutputStream();

    public void writeObject(OutputStream os) {
    }

    public void readObject(InputStream is) throws Exception {
      // Four bytes is the width of the int that Point writes first.
      is.skip(4);
      for (int b; (b = is.read()) != -1;) {
        rest.write(b);
      }
    }
  }

  @Test
  public void objectAndArrayReadBack() throws Exception {
    host.start();
    DB db = host.manager().getCustomDB("ext");
    db.setValue(new String[] { "one" }, new Point(7, "seven"), DB.EXTERN);
    db.setValue(new String[] { "many" }, new Point[] { new Point(1, "a"), new Point(2, "bb") }, DB.EXTERN);

    // The DB fills this object in place, overwriting its starting values.
    Point one = new Point(0, null);
    db.getValue(new String[] { "one" }, one);
    assertEquals(7, one.x);
    assertEquals("seven", one.label);

    // Two targets, one per stored Point, filled in array order.
    Point[] many = { new Point(0, null), new Point(0, null) };
    db.getValue(new String[] { "many" }, many);
    assertEquals(2, many[1].x);
    assertEquals("a", many[0].label);
    assertEquals("bb", many[1].label);
  }

  @Test
  public void streamOfAStoredObjectEndsWithItsValue() throws Exception {
    host.start();
    DB db = host.manager().getCustomDB("ends");
    db.setValue(new String[] { "one" }, new Point(7, "seven"), DB.EXTERN);
    // A second value saved after the first, so a stream that ran past its own value would yield
    // more than seven bytes.
    db.setValue(new String[] { "two" }, "next", DB.STRING);
    db.save();
    Tail tail = new Tail();
    db.getValue(new String[] { "one" }, tail);
    // the label's two length bytes and five chars
    assertEquals(7, tail.rest.size());

    // past the end of its file the reader says so
    File folder = host.newFolder();
    RandomAccessFile raf = new RandomAccessFile(new File(folder, "f"), "rw");
    raf.write(new byte[] { 1, 2, 3 });
    raf.seek(0);
    // Built over the three-byte file, positioned at 0.
    RASInProxy proxy = new RASInProxy(raf, 2);
    byte[] buffer = new byte[8];
    // The first read returns the three bytes the file holds, fewer than the eight asked for; the
    // next returns -1.
    assertEquals(3, proxy.read(buffer, 0, 8));
    assertEquals(-1, proxy.read(buffer, 0, 8));
    raf.close();
  }
}
