// Stand-in for the host: the dialog asking where to extract an included file.
package com.intellij.refactoring.lang;

import com.intellij.psi.PsiDirectory;

public class ExtractIncludeDialog {
  private final PsiDirectory myDirectory;
  private final String myExtension;

  public ExtractIncludeDialog(PsiDirectory defaultDirectory, String extension) {
    myDirectory = defaultDirectory;
    myExtension = extension;
  }
}
