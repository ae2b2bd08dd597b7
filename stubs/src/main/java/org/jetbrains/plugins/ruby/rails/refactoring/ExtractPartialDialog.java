// Stand-in for the host: the Ruby plug-in's dialog asking for the name of a new Rails partial.
package org.jetbrains.plugins.ruby.rails.refactoring;

import com.intellij.psi.PsiDirectory;
import com.intellij.refactoring.lang.ExtractIncludeDialog;

public class ExtractPartialDialog extends ExtractIncludeDialog {
  public ExtractPartialDialog(PsiDirectory defaultDirectory, String extension) {
    super(defaultDirectory, extension);
  }
}
