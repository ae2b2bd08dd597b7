// Stand-in for the host: tells whether an expression reads or writes what it names.
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class ReadWriteAccessDetector {
  public enum Access { Read, Write, ReadWrite }

  @NotNull
  public abstract Access getExpressionAccess(@NotNull PsiElement expression);
}
