package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSStatement;

/** An 'include "file";' directive. */
public interface JSIncludeDirective extends JSStatement {

  /** The file the directive includes, or null where it does not resolve. */
  @Nullable
  PsiFile resolveFile();
}
