// Stand-in for the host: a PSI element that may be backed by a stub of the stub tree.
package com.intellij.psi;

import com.intellij.psi.stubs.StubElement;

public interface StubBasedPsiElement<Stub extends StubElement> extends PsiElement {
  Stub getStub();

  /** The element type of the element's node. */
  default com.intellij.psi.tree.IElementType getElementType() {
    com.intellij.lang.ASTNode node = getNode();
    return node != null ? node.getElementType() : null;
  }
}
