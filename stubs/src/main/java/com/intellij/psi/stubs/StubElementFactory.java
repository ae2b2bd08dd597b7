// Stand-in for the host: builds the stubs of one element type.
package com.intellij.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface StubElementFactory<S extends StubElement<?>, P extends PsiElement> {
  default boolean shouldCreateStub(@NotNull ASTNode node) {
    return true;
  }
}
