package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassExpressionImpl;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The type of ES6 class expressions; token sets and checks find its instances by identity or by this class. */
public class ES6ClassExpressionElementType extends JSCompositeElementType {
  public ES6ClassExpressionElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ClassExpressionImpl(node);
  }
}
