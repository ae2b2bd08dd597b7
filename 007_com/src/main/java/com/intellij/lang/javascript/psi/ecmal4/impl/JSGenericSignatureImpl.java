/*
 * PSI for a generic signature that exposes the reference to its type.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSGenericSignature;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import org.jetbrains.annotations.NotNull;

/** The node of JSGenericSignature in the JavaScript tree. */
public class JSGenericSignatureImpl extends JSElementImpl implements JSGenericSignature {
  public JSGenericSignatureImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSReferenceExpression getTypeReference() {
    // The first direct JSReferenceExpression child, or null when the parser produced none.
    return findChildByClass(JSReferenceExpression.class);
  }
}
