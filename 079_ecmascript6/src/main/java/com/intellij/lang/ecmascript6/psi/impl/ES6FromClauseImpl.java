/*
 * PSI element for the module-specifier clause of an ES6 import or export, whose references come
 * from the registered reference providers and are cached on the element. Both getReference and
 * resolveReferencedElement read that cached array. When resolving, a TypeScript module target is
 * preferred over a plain file. findReferenceNode finds the string literal child that holds the
 * module path.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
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
  public ES6FromClauseImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript-aware visitors get the dedicated callback, and every other visitor falls back to
    // the generic visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6FromClause(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    // The cache lists this element as its dependency, so the references are computed again once
    // the element changes.
    final PsiReference[] result = CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result.create(calcReferences(), this));
    return result;
  }

  @NotNull
  private PsiReference[] calcReferences() {
    PsiReference[] references = ReferenceProvidersRegistry.getReferencesFromProviders(this);
    return references;
  }

  @Override
  public PsiReference getReference() {
    // The last provider reference is treated as the primary one.
    return ArrayUtil.getLastElement(getReferences());
  }

  @Override
  @Nullable
  public PsiElement resolveReferencedElement() {
    PsiElement result = null;

    // a TypeScript module wins over the first resolved file
    for(PsiReference r:getReferences()) {
      // Null entries in the provider array are skipped.
      if (r == null) continue;
      PsiElement resolved = r.resolve();

      // Given targets [fileA, fileB, module], the module is returned at once; given [fileA,
      // fileB], fileA is kept because later files never overwrite it.
      if (resolved instanceof TypeScriptModule) return resolved;
      if (result == null && resolved instanceof PsiFile) result = resolved;
    }

    return result;
  }

  @Nullable
  public ASTNode findReferenceNode() {
    return getNode().findChildByType(JSTokenTypes.STRING_LITERAL);
  }
}
