package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A part of an ES6 import or export declaration: a specifier, a default binding, ...
 */
public interface ES6ImportExportDeclarationPart extends JSElement {
  /** The name the part declares in its module, or null. */
  @org.jetbrains.annotations.Nullable
  String getDeclaredName();

  /** The import or export declaration the part belongs to, or null outside one. */
  @org.jetbrains.annotations.Nullable
  default ES6ImportExportDeclaration getDeclaration() {
    return com.intellij.psi.util.PsiTreeUtil.getParentOfType(this, ES6ImportExportDeclaration.class);
  }
}
