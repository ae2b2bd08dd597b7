/*
 * PSI element for an aspect, backed either by its stub or by a node of the parsed tree.
 */
package com.intellij.lang.aspectj.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.aspectj.parsing.AspectJElementType;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.stub.PsiAspectStub;
import org.jetbrains.annotations.NotNull;

public class PsiAspectImpl extends StubBasedPsiElementBase<PsiAspectStub> implements PsiAspect {
  public PsiAspectImpl(@NotNull PsiAspectStub stub) {
    // A stub has no node to read the type from, so ASPECT is passed explicitly.
    super(stub, AspectJElementType.ASPECT);
  }

  public PsiAspectImpl(@NotNull ASTNode node) {
    super(node);
  }
}
