package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierImpl;

/** The type of import specifiers; token sets and checks find its instances by identity or by this class. */
public class ES6ImportSpecifierElementType extends JSCompositeElementType {
  public ES6ImportSpecifierElementType() {
    super("IMPORT_SPECIFIER");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ImportSpecifierImpl(node);
  }
}
