package com.intellij.lang.javascript.psi.ecmal4;

import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSStatement;

/** A 'use namespace ns;' directive. */
public interface JSUseNamespaceDirective extends JSStatement {

  /** The name of the namespace the directive opens, or null. */
  @Nullable
  String getNamespaceToBeUsed();
}
