package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of a composite node of the JavaScript tree, which makes the PSI element of its nodes.
 */
public class JSCompositeElementType extends JSElementType {
  public JSCompositeElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  /**
   * The PSI element of a node of this type; a type without a PSI class of its own gives the plain element.
   */
  public JSElement construct(ASTNode node) {
    return new JSElementImpl(node);
  }
}
