package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The type of ES6 class declarations; token sets and checks find its instances by identity or by this class. */
public class ES6ClassElementType extends JSCompositeElementType {
  public ES6ClassElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6ClassImpl(node);
  }
}
