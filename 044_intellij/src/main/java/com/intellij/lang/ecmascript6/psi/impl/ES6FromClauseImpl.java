/*
 * PSI element for a `from "module"` clause. Its references come from the registered reference
 * providers and are cached on the element, and the last of them is the one resolved to find the
 * imported file.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FromClauseImpl extends JSElementImpl implements ES6FromClause {
  public ES6FromClauseImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6FromClause(this);
    }
    else {
      // Non-JavaScript visitors are sent straight to visitElement.
      visitor.visitElement(this);
    }
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    // The cached array depends on this element, so it is recomputed after the element changes.
    final PsiReference[] referencesFromProviders = CachedValuesManager.getCachedValue(this, new CachedValueProvider<PsiReference[]>() {
      @Nullable
      @Override
      public Result<PsiReference[]> compute() {
        return CachedValueProvider.Result.create(calcReferences(), ES6FromClauseImpl.this);
      }
    });
    return referencesFromProviders;
  }

  @NotNull
  private PsiReference[] calcReferences() {
    final PsiReference[] references = ReferenceProvidersRegistry.getReferencesFromProviders(this);
    return references;
  }

  @Override
  public PsiReference getReference() {
    // The last reference is used; for an empty array this returns null.
    return ArrayUtil.getLastElement(getReferences());
  }

  @Nullable
  @Override
  public PsiFile resolveReferencedFile() {
    final PsiReference reference = getReference();
    if (reference != null) {
      final PsiElement fileOrElement = reference.resolve();
      // Only a file is returned: a target that is not a PsiFile, such as a directory, or a
      // reference that does not resolve gives null.
      if (fileOrElement instanceof PsiFile) return (PsiFile)fileOrElement;
    }
    return null;
  }
}
