// Stand-in for the host: polls a check on a timer while a component is shown, and runs the task when it says so (never polls here).
package com.intellij.remoteServer.util;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public abstract class DelayedRunner implements Disposable {
  public DelayedRunner(JComponent component) {
  }

  protected abstract boolean wasChanged();

  protected abstract void run();

  @Override
  public void dispose() {
  }
}
