/*
 * Resolves a string literal's value as a module name to every literal recorded under that exact
 * name in the JSGclModulesIndex stub index. Results may be several targets or none, and
 * ResolveCache caches them per reference through one shared stateless resolver. It offers no
 * completion variants.
 */
package com.intellij.lang.javascript.frameworks.gcl;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSGclModuleReference extends PsiPolyVariantReferenceBase<JSLiteralExpression> {
  public JSGclModuleReference(JSLiteralExpression element) {
    // The range covers only the literal's value inside its quotes, so getCanonicalText returns the
    // bare module name.
    super(element, ElementManipulators.getValueTextRange(element));
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    final Project project = getElement().getContainingFile().getProject();
    // The static RESOLVER keeps no state, so cached results depend only on the reference it is
    // passed.
    ResolveResult[] results = ResolveCache.getInstance(project).resolveWithCaching(this, RESOLVER, false, incompleteCode);
    return results;
  }

  private final static ResolveCache.PolyVariantResolver<JSGclModuleReference> RESOLVER = new ResolveCache.PolyVariantResolver<JSGclModuleReference>() {
    @NotNull
    @Override
    public ResolveResult[] resolve(@NotNull JSGclModuleReference reference, boolean incompleteCode) {
      // The canonical text is the index key, so a match needs the exact module name, with no
      // partial or case-insensitive lookup.
      String moduleName = reference.getCanonicalText();
      GlobalSearchScope scope = reference.getElement().getResolveScope();
      List<ResolveResult> results = ContainerUtil.newSmartList();

      // Only literals within the element's resolve scope are visited, and the processor returns
      // true so that every match is collected. The cancellation check lets a long index walk be
      // interrupted.
      StubIndex.getInstance().processElements(JSGclModulesIndex.KEY, moduleName, reference.getElement().getProject(), scope, JSLiteralExpression.class, expr -> {
        ProgressManager.checkCanceled();
        results.add(new PsiElementResolveResult(expr));
        return true;
      });

      // When nothing matches, this returns an empty array and the reference stays unresolved.
      return results.toArray(ResolveResult.EMPTY_ARRAY);
    }
  };

  @NotNull
  @Override
  public Object[] getVariants() {
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  /** The module name as a dotted qualified name. */
  @NotNull
  public com.intellij.lang.javascript.psi.JSQualifiedName getQualifiedName() {
    // The canonical text is split on dots, so "a.b.c" becomes a three-part qualified name.
    return com.intellij.lang.javascript.psi.JSQualifiedNameImpl.fromQualifiedName(getCanonicalText());
  }
}
