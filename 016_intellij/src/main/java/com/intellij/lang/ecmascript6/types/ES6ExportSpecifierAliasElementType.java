package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportSpecifierAliasImpl;

/** The type of export specifier aliases; token sets and checks find its instances by identity or by this class. */
public class ES6ExportSpecifierAliasElementType extends JSCompositeElementType {
  public ES6ExportSpecifierAliasElementType() {
    super("EXPORT_SPECIFIER_ALIAS");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ExportSpecifierAliasImpl(node);
  }
}
