/*
 * Declares what an import declaration exposes: its bindings, specifiers, optional named-imports
 * group and module text, plus an ImportKind that separates simple, type, typeof and bare imports.
 */
package com.intellij.lang.ecmascript6.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ES6ImportDeclaration extends ES6ImportExportDeclaration {

  ES6ImportedBinding @NotNull [] getImportedBindings();

  ES6ImportSpecifier @NotNull [] getImportSpecifiers();

  @Nullable
  ES6NamedImports getNamedImports();

  @Nullable
  String getImportModuleText();

  @NotNull ImportKind getImportKind();

  enum ImportKind {
    SIMPLE,
    TYPE,
    TYPEOF,
    BARE
  }
}
