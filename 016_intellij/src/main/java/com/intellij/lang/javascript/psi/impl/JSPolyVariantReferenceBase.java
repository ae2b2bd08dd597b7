package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JavaScript element that is itself a reference (its own {@link #getReference()}) with possibly several targets.
 * It resolves to a target only when there is exactly one valid result.
 */
public abstract class JSPolyVariantReferenceBase<T extends StubElement> extends JSStubElementImpl<T> implements PsiPolyVariantReference {
  public JSPolyVariantReferenceBase(@NotNull ASTNode node) {
    super(node);
  }

  public JSPolyVariantReferenceBase(@NotNull T stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  public JSPolyVariantReferenceBase(@NotNull T stub, @NotNull com.intellij.psi.tree.IElementType type) {
    super(stub, type);
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  @Nullable
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 && results[0].isValidResult() ? results[0].getElement() : null;
  }
}
