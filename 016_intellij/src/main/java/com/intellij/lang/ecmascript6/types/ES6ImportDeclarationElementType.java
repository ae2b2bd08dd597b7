package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportDeclarationImpl;

/** The type of import declarations; token sets and checks find its instances by identity or by this class. */
public class ES6ImportDeclarationElementType extends JSCompositeElementType {
  public ES6ImportDeclarationElementType() {
    super("IMPORT_DECLARATION");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ImportDeclarationImpl(node);
  }
}
