package com.valtevik.editor.example;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;

/**
 * Runs a test class on the UI thread of a workbench that the example starts, loaded from the
 * example bundle so that the test and the workbench share their classes.
 */
public class InWorkbench extends BlockJUnit4ClassRunner {

  /** Runs tasks on the UI thread. */
  private static Executor ui;

  /**
   * @param type the test class as the class path loads it
   * @throws Exception if the workbench does not start
   */
  public InWorkbench(Class<?> type) throws Exception {
    super(load(type));
  }

  /**
   * @param type the test class
   * @return the test class as the example bundle loads it, once the workbench is up
   * @throws Exception if the workbench does not start
   */
  private static Class<?> load(Class<?> type) throws Exception {
    new Thread() {
      @Override
      public void run() {
        try {
          Example.run();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
    for (int i = 0; i < 600 && !EclipseStarter.isRunning(); i++) {
      Thread.sleep(100);
    }
    for (Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles()) {
      if ("com.valtevik.editor.example".equals(bundle.getSymbolicName())) {
        for (int i = 0; i < 600 && ui == null; i++) {
          Thread.sleep(100);
          ui = (Executor) bundle.loadClass(Example.class.getName()).getField("ui").get(null);
        }
        return bundle.loadClass(type.getName());
      }
    }
    throw new ClassNotFoundException(type.getName());
  }

  @Override
  public void run(final RunNotifier notifier) {
    ui.execute(new Runnable() {
      @Override
      public void run() {
        InWorkbench.super.run(notifier);
      }
    });
  }
}
