/*
 * Caches whether one named TypeScript type is assignable to another, keyed by the resolved ids of
 * the two types. Callers ask areAssignableTypes first and store a computed answer with
 * putAssignableTypes; both turn each type into an id and skip the cache when either id is missing.
 * Answers live in one two-level concurrent map (left id, then right id, then result), which every
 * context passed in shares, and both paths assert read access. Pairs are directed: with A to B
 * stored as ASSIGNABLE, asking for B to A still yields NOT_SURE.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult.ASSIGNABLE;
import static com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult.NOT_SURE;
import static com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult.NO_CACHE;

public class JSTypeComparingCache {

    public static final Key<JSTypeComparingCache> TYPE_COMPARATOR = Key.create("js.type.comparator.cache");
    /**
     * Flag key that getSubtypingProcessingContext sets to true on each context it builds.
     */
    public static final Key<Boolean> SUBTYPING_CONTEXT = Key.create("js.type.subtyping");

    private static final Logger LOG = Logger.getInstance(JSTypeComparingCache.class);

    /**
     * Read once in the constructor, so turning debug logging on later does not reach an existing
     * cache; the two counters only advance while it is set.
     */
    private final boolean myLogDebug;
    /**
     * The outer key is the left type's id and the inner key is the right type's id. Inner maps are
     * created on first store and are never removed here, so entries last as long as the cache
     * instance.
     */
    final private ConcurrentMap<JSResolvedTypeId, Map<JSResolvedTypeId, AssignableResult>> myDefaultResult = new ConcurrentHashMap<>();
    private final AtomicLong myCacheMissCount = new AtomicLong();
    private final AtomicLong myCacheUseCount = new AtomicLong();

    public JSTypeComparingCache(Project project) {
        myLogDebug = LOG.isDebugEnabled();
    }

    @NotNull
    public AssignableResult areAssignableTypes(@NotNull JSType lType, @NotNull JSType rType, @NotNull ProcessingContext processingContext) {
        @Nullable JSResolvedTypeId lTypeId = getTypeId(lType);
        @Nullable JSResolvedTypeId rTypeId = getTypeId(rType);
        // NO_CACHE marks a pair the cache does not handle, while NOT_SURE from areAssignableIds
        // marks a handled pair with no stored answer.
        return lTypeId == null || rTypeId == null ? NO_CACHE : areAssignableIds(lTypeId, rTypeId, processingContext);
    }

    public void putAssignableTypes(@NotNull JSType lType,
                                   @NotNull JSType rType,
                                   @NotNull ProcessingContext processingContext,
                                   @NotNull AssignableResult result) {
        @Nullable JSResolvedTypeId lTypeId = getTypeId(lType);
        @Nullable JSResolvedTypeId rTypeId = getTypeId(rType);

        if (lTypeId == null || rTypeId == null) {
            return;
        }
        putAssignableIds(lTypeId, rTypeId, processingContext, result);
    }

    @NotNull
    private AssignableResult areAssignableIds(@NotNull JSResolvedTypeId lType, @NotNull JSResolvedTypeId rType, @NotNull ProcessingContext context) {
        ApplicationManager.getApplication().assertReadAccessAllowed();
        // Identical ids answer ASSIGNABLE without a map lookup.
        if (lType.equals(rType)) {
            logUsedCache(lType, rType, ASSIGNABLE);
            return ASSIGNABLE;
        }
        // A comparison that JSRecursiveTypeUtil reports as recursive for this context bypasses the
        // cache, and nothing is logged.
        if (JSRecursiveTypeUtil.isRecursiveComparison(lType, rType, context)) {
            return NO_CACHE;
        }
        Map<JSResolvedTypeId, AssignableResult> compared = getCachedMap(context)
                .getOrDefault(lType, Collections.emptyMap());
        AssignableResult result = compared.getOrDefault(rType, NOT_SURE);
        logUsedCache(lType, rType, result);
        return result;
    }

    // The same map is shared regardless of the context.
    @NotNull
    private ConcurrentMap<JSResolvedTypeId, Map<JSResolvedTypeId, AssignableResult>> getCachedMap(@NotNull ProcessingContext context) {
        return myDefaultResult;
    }

    private void putAssignableIds(@NotNull JSResolvedTypeId lType, @NotNull JSResolvedTypeId rType, @NotNull ProcessingContext context, @NotNull AssignableResult result) {
        ApplicationManager.getApplication().assertReadAccessAllowed();
        ConcurrentMap<JSResolvedTypeId, Map<JSResolvedTypeId, AssignableResult>> toUse = getCachedMap(context);
        Map<JSResolvedTypeId, AssignableResult> map = toUse.computeIfAbsent(
                lType,
                el -> new ConcurrentHashMap<>());
        // putIfAbsent keeps the first answer stored for a pair, so a later different result for
        // the same pair is dropped, though the log line below is still written.
        map.putIfAbsent(rType, result);
        logWasCached(lType, rType, result);
    }

    // Only named TypeScript types are cached by their resolved id.
    @Nullable
    private static JSResolvedTypeId getTypeId(@NotNull JSType type) {
        return !(type instanceof JSNamedType) || !type.isTypeScript() ? null : type.getResolvedTypeId();
    }

    private void logWasCached(@NotNull JSResolvedTypeId lType, @NotNull JSResolvedTypeId rType, @NotNull AssignableResult result) {
        if (myLogDebug) {
            // The counter counts store calls, including ones where putIfAbsent kept an older
            // value.
            LOG.debug(String.format("Cached result %d. ltype: %s, rtype: %s, assignable: %s",
                                    myCacheMissCount.incrementAndGet(),
                                    lType, rType, result));
        }
    }

    private void logUsedCache(@NotNull JSResolvedTypeId lType, @NotNull JSResolvedTypeId rType, @NotNull AssignableResult result) {
        // Only results whose isStrict() is true are logged and counted.
        if (myLogDebug && result.isStrict()) {
            LOG.debug(String.format("Used cached value (%s). ltype: %s, rtype: %s, assignable: %s",
                                    myCacheUseCount.incrementAndGet(),
                                    lType, rType, result));
        }
    }
}
