// Stand-in for the host: what a toolbar button does.
package com.intellij.ui;

public interface AnActionButtonRunnable {
  void run(AnActionButton button);
}
