package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;

/** The type of properties of object literals; token sets and checks find its instances by identity or by this class. */
public class ES6PropertyElementType extends JSCompositeElementType {
  public ES6PropertyElementType() {
    super("PROPERTY");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new JSPropertyImpl(node);
  }
}
