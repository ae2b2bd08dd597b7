/*
 * An import declaration, exposing its optional from clause, its optional imported binding and its
 * import specifiers, an array that is never null.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSSourceElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ES6ImportDeclaration extends JSSourceElement {
  @Nullable
  ES6FromClause getFromClause();

  @Nullable
  ES6ImportedBinding getImportedBinding();

  @NotNull
  ES6ImportSpecifier[] getImportSpecifiers();
}
