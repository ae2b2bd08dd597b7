package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportSpecifierImpl;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;

/** The type of export specifiers; token sets and checks find its instances by identity or by this class. */
public class ES6ExportSpecifierElementType extends JSCompositeElementType {
  public ES6ExportSpecifierElementType() {
    super("EXPORT_SPECIFIER");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ExportSpecifierImpl(node);
  }
}
