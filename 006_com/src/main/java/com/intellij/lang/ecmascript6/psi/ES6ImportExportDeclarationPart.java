package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A part of an ES6 import or export declaration: a specifier, a default binding, ...
 */
public interface ES6ImportExportDeclarationPart extends JSElement {
  /** The name the part declares in its module, or null. */
  @org.jetbrains.annotations.Nullable
  String getDeclaredName();
}
