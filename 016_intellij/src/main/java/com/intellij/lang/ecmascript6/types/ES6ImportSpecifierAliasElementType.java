package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierAliasImpl;

/** The type of import specifier aliases; token sets and checks find its instances by identity or by this class. */
public class ES6ImportSpecifierAliasElementType extends JSCompositeElementType {
  public ES6ImportSpecifierAliasElementType() {
    super("IMPORT_SPECIFIER_ALIAS");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ImportSpecifierAliasImpl(node);
  }
}
