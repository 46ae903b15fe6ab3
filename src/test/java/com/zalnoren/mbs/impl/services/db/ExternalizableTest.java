package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;

public class ExternalizableTest {
  @Rule
  public FelixHost host = new FelixHost();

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

  @Test
  public void objectAndArrayReadBack() throws Exception {
    host.start();
    DB db = host.manager().getCustomDB("ext");
    db.setValue(new String[] { "one" }, new Point(7, "seven"), DB.EXTERN);
    db.setValue(new String[] { "many" }, new Point[] { new Point(1, "a"), new Point(2, "bb") }, DB.EXTERN);

    Point one = new Point(0, null);
    db.getValue(new String[] { "one" }, one);
    assertEquals(7, one.x);
    assertEquals("seven", one.label);

    Point[] many = { new Point(0, null), new Point(0, null) };
    db.getValue(new String[] { "many" }, many);
    assertEquals(2, many[1].x);
    assertEquals("a", many[0].label);
    assertEquals("bb", many[1].label);
  }
}
