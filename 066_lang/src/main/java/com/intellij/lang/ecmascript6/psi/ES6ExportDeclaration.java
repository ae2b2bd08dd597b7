package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSSourceElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getFromClause may return null; getExportSpecifiers never returns null but may be empty.
 */
public interface ES6ExportDeclaration extends ES6ImportExportDeclaration {
  @Nullable
  ES6FromClause getFromClause();

  @NotNull
  ES6ExportSpecifier[] getExportSpecifiers();

  boolean isExportAll();
}
