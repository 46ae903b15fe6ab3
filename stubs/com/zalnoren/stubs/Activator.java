package com.zalnoren.stubs;

import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Start of the stubs bundle, which stands in for the maker's other packages: registers the Timer
 * stand-in as the com.zalnoren.util.timer.Timer service.
 */
public class Activator implements BundleActivator {
  private TimerStandIn timer;
  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    timer = new TimerStandIn();
    reg = bc.registerService(Timer.class.getName(), timer, null);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
    timer.stop();
  }
}
