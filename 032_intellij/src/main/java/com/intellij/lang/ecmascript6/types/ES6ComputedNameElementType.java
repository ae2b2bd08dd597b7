package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6ComputedNameImpl;

/** The type of computed property names; token sets and checks find its instances by identity or by this class. */
public class ES6ComputedNameElementType extends JSCompositeElementType {
  public ES6ComputedNameElementType() {
    super("COMPUTED_NAME");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ComputedNameImpl(node);
  }
}
