/*
 * Hands out per-project caches for JavaScript type comparison and packs them into
 * ProcessingContext objects that type checks pass along. The service holds three lazily computed
 * cached values: one for plain comparison, one for subtyping and one for resolved record types,
 * each rebuilt empty when the type invalidation dependency changes. Static helpers look up the
 * service and give up, returning null or an uncached result, when the project is dumb, is the
 * default project or has no service. Otherwise they store the cache and the strict-null-checks
 * flag under the public keys, and subtyping contexts also get the SUBTYPING_CONTEXT marker.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeComparingContextService {
  public static final Key<Boolean> NULL_CHECKS = Key.create("js.type.comparison.null.checks");
  public static final Key<JSTypeComparingCache> TYPE_COMPARATOR = Key.create("js.type.comparator.cache");
  @NotNull
  private final CachedValue<JSTypeComparingCache> myCachedContext;
  @NotNull
  private final CachedValue<JSTypeComparingCache> mySubtypingCachedContext;
  @NotNull
  private final CachedValue<JSResolvedTypeIdCache> myRecordTypesCache;

  @NotNull
  public static JSTypeComparingContextService getService(@NotNull Project project) {
    return ServiceManager.getService(project, JSTypeComparingContextService.class);
  }

  @NotNull
  private JSTypeComparingCache getComparingCache() {
    return myCachedContext.getValue();
  }

  @NotNull
  private JSTypeComparingCache getSubtypingComparingCache() {
    return mySubtypingCachedContext.getValue();
  }

  /**
   * Plain and subtyping comparisons each get their own CachedValue from buildCache, so results
   * computed under one mode are kept apart from the other.
   */
  public JSTypeComparingContextService(@NotNull Project project) {
    myCachedContext = buildCache(project);
    mySubtypingCachedContext = buildCache(project);
    myRecordTypesCache = CachedValuesManager.getManager(project)
      .createCachedValue(
      () -> CachedValueProvider.Result.create(new JSResolvedTypeIdCache(), JSTypeUtils.getTypeInvalidationDependency()), false);
  }

  @NotNull
  private static CachedValue<JSTypeComparingCache> buildCache(@NotNull Project project) {
    // Each recomputation starts from a fresh, empty cache object, so stale comparison results are
    // dropped whenever the type invalidation dependency changes.
    return CachedValuesManager.getManager(project)
      .createCachedValue(() -> CachedValueProvider.Result.create(new JSTypeComparingCache(), JSTypeUtils.getTypeInvalidationDependency()),
                         false);
  }

  @Nullable
  public static JSTypeComparingCache getComparingCache(@NotNull Project project, boolean subtyping) {
    // While indexes are unavailable (dumb mode), or for the default project, no cache is handed
    // out, and callers compare types without one.
    if (DumbService.isDumb(project) || project.isDefault()) return null;
    final var service = getService(project);
    if (service == null) {
      return null;
    }
    return subtyping ? service.getSubtypingComparingCache() : service.getComparingCache();
  }

  @NotNull
  public JSResolvedTypeIdCache getResolvedTypeIdCacheCache() {
    return myRecordTypesCache.getValue();
  }

  @NotNull
  public static JSRecordType buildRecordType(@NotNull JSType type) {
    PsiElement sourceElement = type.getSource().getSourceElement();
    // A missing or invalid source element cannot reach a project, so the record type is built
    // directly from the type with an empty list and no caching.
    if (sourceElement == null || (!sourceElement.isValid())) {
      return TypeScriptTypeParser.buildResolvedType(ContainerUtil.emptyList(), type);
    }
    Project project = sourceElement.getProject();
    if (DumbService.isDumb(project) || project.isDefault()) {
      return TypeScriptTypeParser.buildResolvedType(ContainerUtil.emptyList(), type);
    }
    final var service = getService(project);
    if (service == null) {
      return TypeScriptTypeParser.buildResolvedType(ContainerUtil.emptyList(), type);
    }
    // Only this path goes through the project's resolved-type cache, keyed by the type and its
    // valid source element.
    return service.getResolvedTypeIdCacheCache().buildRecordType(type, sourceElement);
  }

  @NotNull
  public static ProcessingContext getProcessingContextWithCache(@Nullable PsiElement element) {
    return getProcessingContextWithCache(element, false);
  }

  @NotNull
  public static ProcessingContext createProcessingContextWithCache(@Nullable PsiElement element) {
    // Builds a fresh, non-subtyping context through the same private path as
    // getProcessingContextWithCache.
    return getProcessingContextWithCache(element, false);
  }

  /** The context the argument checks of one call share: the comparing cache of the call's project. */
  @NotNull
  public static ProcessingContext createProcessingContextWithCallEnvironment(@Nullable PsiElement callContext) {
    return setCallEnvironment(getProcessingContextWithCache(callContext, false), true);
  }

  @NotNull
  private static ProcessingContext getProcessingContextWithCache(@Nullable PsiElement element, boolean subTyping) {
    final ProcessingContext context = new ProcessingContext();
    // A null or invalid element yields an empty context, with neither TYPE_COMPARATOR nor
    // NULL_CHECKS set.
    if (element != null && element.isValid()) {
      final var cache = getComparingCache(element.getProject(), subTyping);
      if (cache != null) {
        context.put(TYPE_COMPARATOR, cache);
        // The strict-null-checks setting is read for this element and stored only together with
        // the cache; when the cache is null, both keys stay absent.
        context.put(NULL_CHECKS, Boolean.valueOf(TypeScriptConfigUtil.strictNullChecks(element)));
      }
    }
    return context;
  }

  /** Whether the context compares for subtyping. */
  public static boolean isSubtyping(@Nullable ProcessingContext context) {
    return context != null && context.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null;
  }

  /** Marks whether the comparisons in the context check the arguments of a call; hands the context back. */
  public static ProcessingContext setCallEnvironment(@Nullable ProcessingContext context, boolean callEnvironment) {
    if (context != null) {
      // A null context is passed through and returned unchanged.
      context.put(JSTypeBaseImpl.CALL_ENV_KEY, callEnvironment);
    }
    return context;
  }

  public static ProcessingContext getSubtypingProcessingContext(@NotNull PsiElement element) {
    final ProcessingContext context = getProcessingContextWithCache(element, true);
    // The marker is set even if no cache was found, so isSubtyping still reports true for an
    // uncached context.
    context.put(JSTypeComparingCache.SUBTYPING_CONTEXT, true);
    return context;
  }
}
