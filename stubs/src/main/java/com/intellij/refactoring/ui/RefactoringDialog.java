// Stand-in for the host: the dialog of a refactoring's options; no window is shown here.
package com.intellij.refactoring.ui;

public abstract class RefactoringDialog {
  public void show() {
  }
}
