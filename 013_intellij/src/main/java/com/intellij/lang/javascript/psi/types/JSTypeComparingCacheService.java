/*
 * Project service that supplies JSTypeComparingCache instances to type-comparison code through a
 * ProcessingContext. It holds two independently cached comparing caches, one for ordinary
 * assignability checks and one for subtyping checks, so their results never mix. Each cache is
 * rebuilt as a fresh, empty instance whenever the type invalidation dependency changes. Callers
 * obtain a new ProcessingContext per request, which carries the cache under TYPE_COMPARATOR when
 * one is available and, for subtyping, a SUBTYPING_CONTEXT flag.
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
  private final static boolean isEnabled = true;

  @NotNull private final CachedValue<JSTypeComparingCache> myCachedContext;
  private final CachedValue<JSTypeComparingCache> mySubtypingCachedContext;

  @NotNull
  private JSTypeComparingCache getComparingCache() {
    return myCachedContext.getValue();
  }

  @NotNull
  private JSTypeComparingCache getSubtypingComparingCache() {
    return mySubtypingCachedContext.getValue();
  }

  public JSTypeComparingCacheService(@NotNull Project project) {
    myCachedContext = buildCache(project);
    mySubtypingCachedContext = buildCache(project);
  }

  @NotNull
  private static CachedValue<JSTypeComparingCache> buildCache(@NotNull Project project) {
    return CachedValuesManager.getManager(project).createCachedValue(() -> {
      // A new, empty cache is created each time the dependency reported by JSTypeUtils changes,
      // discarding all stored results at once.
      return CachedValueProvider.Result.create(new JSTypeComparingCache(project), JSTypeUtils.getTypeInvalidationDependency());
    }, false);
  }

  @Nullable
  public static JSTypeComparingCache getComparingCache(@NotNull Project project, boolean subtyping) {
    // No cache is offered while indexes are unavailable in dumb mode, or for the default project.
    if (DumbService.isDumb(project) || project.isDefault()) {
      return null;
    }
    JSTypeComparingCacheService service = ServiceManager.getService(project, JSTypeComparingCacheService.class);
    // The subtyping flag selects which of the two independent caches is returned.
    return service == null ? null : (subtyping ? service.getSubtypingComparingCache() : service.getComparingCache());
  }

  public static ProcessingContext getProcessingContextWithCache(@NotNull PsiElement element) {
    return getProcessingContextWithCache(element, false);
  }

  private static ProcessingContext getProcessingContextWithCache(@NotNull PsiElement element, boolean SubTyping) {
    // A fresh context is created for each call; it holds no cache when none is available, and
    // comparisons then run uncached.
    ProcessingContext processingContext = new ProcessingContext();

    if (isEnabled) {
      JSTypeComparingCache cache = getComparingCache(element.getProject(), SubTyping);
      if (cache != null) {
        processingContext.put(JSTypeComparingCache.TYPE_COMPARATOR, cache);
      }
    }

    return processingContext;
  }

  public static ProcessingContext getSubtypingProcessingContext(@NotNull PsiElement element) {
    ProcessingContext context = getProcessingContextWithCache(element, true);
    // Marks the context as a subtyping comparison, in addition to supplying the subtyping cache.
    context.put(JSTypeComparingCache.SUBTYPING_CONTEXT, true);
    return context;
  }
}
