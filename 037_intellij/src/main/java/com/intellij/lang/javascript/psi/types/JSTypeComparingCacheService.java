/*
 * Holds a project's type-comparing caches and a record type cache, each rebuilt by
 * CachedValuesManager whenever the type invalidation dependency changes, so stale assignability
 * answers are dropped. Static helpers look up the service for a project. While the project is in
 * dumb mode, is the default project or has no service, they return null or fall back to uncached
 * record building. getProcessingContextWithCache and getSubtypingProcessingContext build a fresh
 * ProcessingContext carrying the chosen comparing cache; the subtyping variant uses a separate
 * cache and also sets the SUBTYPING_CONTEXT flag.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeComparingCacheService {

    @NotNull
    private final CachedValue<JSTypeComparingCache> myCachedContext;
    /**
     * Kept apart from myCachedContext, so answers stored during subtyping checks never serve plain
     * checks and the reverse.
     */
    private final CachedValue<JSTypeComparingCache> mySubtypingCachedContext;

    @NotNull
    private JSTypeComparingCache getComparingCache() {
        return myCachedContext.getValue();
    }

    @NotNull
    private JSTypeComparingCache getSubtypingComparingCache() {
        return mySubtypingCachedContext.getValue();
    }

    private final CachedValue<JSRecordTypeCache> myRecordTypesCache;

    public JSTypeComparingCacheService(@NotNull Project project) {
        myCachedContext = buildCache(project);
        mySubtypingCachedContext = buildCache(project);
        // Uses the same invalidation dependency as the two comparing caches, so one change
        // invalidates all three.
        myRecordTypesCache = CachedValuesManager.getManager(project).createCachedValue(
                () -> CachedValueProvider.Result.create(new JSRecordTypeCache(), JSTypeUtils.getTypeInvalidationDependency()), false);
    }

    @NotNull
    private static CachedValue<JSTypeComparingCache> buildCache(@NotNull Project project) {
        return CachedValuesManager.getManager(project).createCachedValue(() -> CachedValueProvider.Result.create(new JSTypeComparingCache(), JSTypeUtils.getTypeInvalidationDependency()), false);
    }

    @Nullable
    public static JSTypeComparingCache getComparingCache(@NotNull Project project, boolean subtyping) {
        // Returns null here, and getProcessingContextWithCache then leaves the cache out of the
        // context.
        if (DumbService.isDumb(project) || project.isDefault()) {
            return null;
        }
        JSTypeComparingCacheService service = ServiceManager.getService(project, JSTypeComparingCacheService.class);
        return service == null ? null : subtyping ? service.getSubtypingComparingCache() : service.getComparingCache();
    }

    @NotNull
    public JSRecordTypeCache getRecordTypesCache() {
        return myRecordTypesCache.getValue();
    }

    @NotNull
    public static JSRecordType buildRecordType(@NotNull JSType type) {
        PsiElement element = type.getSource().getSourceElement();
        // Each fallback builds the record type directly with an empty list instead of going
        // through JSRecordTypeCache. The cache is used only with a valid source element, in a
        // normal non-default project that has the service.
        if (element == null || !element.isValid()) {
            return TypeScriptTypeParser.buildResolvedType(ContainerUtil.emptyList(), type);
        }
        Project project = element.getProject();
        if (DumbService.isDumb(project) || project.isDefault()) {
            return TypeScriptTypeParser.buildResolvedType(ContainerUtil.emptyList(), type);
        }
        JSTypeComparingCacheService service = ServiceManager.getService(project, JSTypeComparingCacheService.class);
        if (service == null) {
            return TypeScriptTypeParser.buildResolvedType(ContainerUtil.emptyList(), type);
        }
        return service.getRecordTypesCache().buildRecordType(type, element);
    }

    public static ProcessingContext getProcessingContextWithCache(@NotNull PsiElement element) {
        return getProcessingContextWithCache(element, false);
    }

    private static ProcessingContext getProcessingContextWithCache(@NotNull PsiElement element, boolean SubTyping) {
        ProcessingContext processingContext = new ProcessingContext();
        // An invalid element gets an empty context without asking the project for a cache.
        if (!element.isValid()) {
            return processingContext;
        }

        JSTypeComparingCache cache = getComparingCache(element.getProject(), SubTyping);
        if (cache != null) {
            processingContext.put(JSTypeComparingContextService.TYPE_COMPARATOR, cache);
        }
        return processingContext;
    }

    public static ProcessingContext getSubtypingProcessingContext(@NotNull PsiElement element) {
        ProcessingContext context = getProcessingContextWithCache(element, true);
        // The flag is set even when no cache was found, for example in dumb mode.
        context.put(JSTypeComparingCache.SUBTYPING_CONTEXT, true);
        return context;
    }
}
