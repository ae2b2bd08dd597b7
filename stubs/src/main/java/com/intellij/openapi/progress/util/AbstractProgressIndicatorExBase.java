// Stand-in for the host: a base progress indicator that can take state delegates.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.wm.ex.ProgressIndicatorEx;

public class AbstractProgressIndicatorExBase implements ProgressIndicatorEx {
  @Override
  public void addStateDelegate(ProgressIndicatorEx delegate) {
  }

  public void cancel() {
  }
}
