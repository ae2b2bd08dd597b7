package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * An element that decides for itself the scope its exports go to.
 */
public interface JSExportScopeProvider {
  @Nullable
  JSElement getContextExportScope();
}
