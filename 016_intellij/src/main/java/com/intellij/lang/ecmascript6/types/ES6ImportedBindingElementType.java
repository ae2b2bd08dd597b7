package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportedBindingImpl;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;

/** The type of imported bindings; token sets and checks find its instances by identity or by this class. */
public class ES6ImportedBindingElementType extends JSCompositeElementType {
  public ES6ImportedBindingElementType() {
    super("IMPORTED_BINDING");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ImportedBindingImpl(node);
  }
}
