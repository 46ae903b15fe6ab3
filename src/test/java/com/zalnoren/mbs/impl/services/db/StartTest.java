package com.zalnoren.mbs.impl.services.db;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.services.db.DB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void valueSetThroughTheServicesReadsBack() throws Exception {
    FelixHost host = new FelixHost(tmp.getRoot(), false).start();
    try {
      DB custom = host.manager().getCustomDB("demo");
      custom.setValue(new String[] { "net", "eth0", "mtu" }, 1500);
      assertEquals(1500, custom.getIntValue(new String[] { "net", "eth0", "mtu" }));

      DB own = FelixHost.db(host.ctx);
      own.setValue(new String[] { "name" }, "felix", DB.STRING);
      assertEquals("felix", own.getValue(new String[] { "name" }));
    } finally {
      host.stop();
    }
  }
}
