package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import org.jetbrains.annotations.NotNull;

/** The braces of an import with the import specifiers in them, {@code {a, b as c}}. */
public class ES6NamedImportsImpl extends JSElementImpl implements ES6NamedImports {
  public ES6NamedImportsImpl(@NotNull ASTNode node) {
    super(node);
  }
}
