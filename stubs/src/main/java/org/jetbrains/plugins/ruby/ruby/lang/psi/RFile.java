// Stand-in for the host: a Ruby file of the Ruby plug-in's PSI.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.psi.PsiFile;

public interface RFile extends RPsiElement, PsiFile, org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer {
  @Override
  default @org.jetbrains.annotations.Nullable String getName() {
    return com.intellij.psi.PsiFile.super.getName();
  }

  default org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks.RCompoundStatement getCompoundStatement() {
    return null;
  }
}
