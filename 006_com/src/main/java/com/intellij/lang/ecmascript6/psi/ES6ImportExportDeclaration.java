package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSSourceElement;
import org.jetbrains.annotations.Nullable;

/** An import or export declaration. */
public interface ES6ImportExportDeclaration extends JSSourceElement {
  /** The {@code from "module"} part; null when the declaration has none. */
  @Nullable ES6FromClause getFromClause();
}
