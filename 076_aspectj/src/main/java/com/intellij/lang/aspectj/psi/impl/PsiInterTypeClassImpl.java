/*
 * PSI element for an inter-type class, built either from its stub or from a node of the parsed
 * tree; both paths give the same class.
 */
package com.intellij.lang.aspectj.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.aspectj.parsing.AspectJElementType;
import com.intellij.lang.aspectj.psi.PsiInterTypeClass;
import com.intellij.lang.aspectj.psi.stub.PsiInterTypeClassStub;
import org.jetbrains.annotations.NotNull;

public class PsiInterTypeClassImpl extends StubBasedPsiElementBase<PsiInterTypeClassStub> implements PsiInterTypeClass {
  public PsiInterTypeClassImpl(@NotNull PsiInterTypeClassStub stub) {
    // The stub path must name the element type itself: INTER_TYPE_CLASS, matching the stub's own
    // type.
    super(stub, AspectJElementType.INTER_TYPE_CLASS);
  }

  public PsiInterTypeClassImpl(@NotNull ASTNode node) {
    super(node);
  }
}
