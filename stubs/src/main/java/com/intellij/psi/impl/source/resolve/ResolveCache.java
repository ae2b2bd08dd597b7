// Stand-in for the host: caches resolve results per reference; here every call resolves afresh.
package com.intellij.psi.impl.source.resolve;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

/**
 * One instance serves every project, unlike the host's per-project service, and the recursion flag
 * is ignored.
 */
public class ResolveCache {
  private static final ResolveCache ourInstance = new ResolveCache();

  public static ResolveCache getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public interface PolyVariantResolver<T extends PsiPolyVariantReference> {
    ResolveResult @NotNull [] resolve(@NotNull T t, boolean incompleteCode);
  }

  public <T extends PsiPolyVariantReference> ResolveResult @NotNull [] resolveWithCaching(@NotNull T ref,
                                                                                         @NotNull PolyVariantResolver<T> resolver,
                                                                                         boolean needToPreventRecursion,
                                                                                         boolean incompleteCode) {
    return resolver.resolve(ref, incompleteCode);
  }
}
