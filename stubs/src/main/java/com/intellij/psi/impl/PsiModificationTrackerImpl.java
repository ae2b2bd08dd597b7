// Stand-in for the host: the project's PSI change counter (nothing is counted here).
package com.intellij.psi.impl;

import com.intellij.psi.util.PsiModificationTracker;

public class PsiModificationTrackerImpl implements PsiModificationTracker {
  /** Counts one change, dropping the results cached against the counter. */
  public void incCounter() {
  }
}
