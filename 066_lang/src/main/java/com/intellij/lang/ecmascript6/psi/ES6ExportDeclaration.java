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

  /** Whether the declaration exports what another module exports: export ... from "module". */
  default boolean isReExport() {
    return getFromClause() != null;
  }

  /** The default binding of {@code export v from "module"}, a child of the declaration; null where there is none. */
  @Nullable
  default ES6ExportedDefaultBinding getExportedDefaultBinding() {
    return com.intellij.psi.util.PsiTreeUtil.getChildOfType(this, ES6ExportedDefaultBinding.class);
  }
}
