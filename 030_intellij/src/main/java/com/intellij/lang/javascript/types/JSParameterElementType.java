package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of formal parameters; token sets find its instances by this class.
 */
public class JSParameterElementType extends JSCompositeElementType {
  public JSParameterElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new JSParameterImpl(node);
  }
}
