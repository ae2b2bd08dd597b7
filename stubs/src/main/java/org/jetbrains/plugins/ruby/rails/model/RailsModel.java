// Stand-in for the host: the Ruby plug-in's model of a Rails model file.
package org.jetbrains.plugins.ruby.rails.model;

import com.intellij.psi.PsiFile;

public class RailsModel {
  public PsiFile getPsiFile() {
    return null;
  }
}
