/*
 * Gives each project one JSTypeComparingCache and hands it out through a fresh ProcessingContext.
 * The cache sits in a CachedValue that builds a new, empty JSTypeComparingCache whenever the type
 * invalidation dependency changes. That discards every stored result. The static helper returns no
 * cache in dumb mode, for the default project or when the service is absent.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeComparingCacheService {

  private static final boolean isEnabled = true;

  private final @NotNull CachedValue<JSTypeComparingCache> myCachedContext;

  public @NotNull JSTypeComparingCache getComparingCache() {
    return myCachedContext.getValue();
  }

  public JSTypeComparingCacheService(@NotNull Project project) {
    myCachedContext = CachedValuesManager.getManager(project).createCachedValue(() -> {
      return CachedValueProvider.Result
        .create(new JSTypeComparingCache(project), JSTypeUtils.getTypeInvalidationDependency());
    }, false);
  }

  private static @Nullable JSTypeComparingCache getComparingCache(@NotNull Project project) {
    // getTypeId reads the stub index, so no cache is offered in dumb mode.
    if (!isEnabled || DumbService.isDumb(project) || project.isDefault()) return null;
    JSTypeComparingCacheService service = ServiceManager.getService(project, JSTypeComparingCacheService.class);
    return service == null ? null : service.getComparingCache();
  }

  /**
   * Each call returns a new context. It carries the cache under TYPE_COMPARATOR only when one is
   * available, and otherwise has no entry for that key.
   */
  public static ProcessingContext getProcessingContextWithCache(@NotNull PsiElement element) {
    ProcessingContext processingContext = new ProcessingContext();

    JSTypeComparingCache cache = getComparingCache(element.getProject());
    if (cache != null) {
      processingContext.put(JSTypeComparingCache.TYPE_COMPARATOR, cache);
    }

    return processingContext;
  }
}
