/*
 * Caches assignability results between pairs of types, keyed by their resolved type ids in a
 * two-level concurrent map (left id, then right id). putAssignableTypes stores results and
 * areAssignableTypes reads them back. Both first derive ids through getTypeId, which refuses ECMA
 * types and any type isCacheableType rejects. Such pairs are never stored, and reads for them
 * return NO_CACHE. Reads and writes both require read access, and trace logging with running
 * counters is active only if trace was enabled when the cache was built.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache for type comparison results
 */
public class JSTypeComparingCache {
  public static final Key<Boolean> SUBTYPING_CONTEXT = Key.create("js.type.subtyping");

  public static final Logger LOG = Logger.getInstance(JSTypeComparingCache.class);
  /**
   * The trace flag is read once at construction, so later logger level changes do not affect this
   * instance.
   */
  private final boolean myLogTrace;

  /**
   * Weak keys drop a left id's entry once the id is otherwise unreachable, and soft values let
   * whole inner maps be discarded under memory pressure.
   */
  private final ConcurrentMap<JSResolvedTypeId, Map<JSResolvedTypeId, AssignableResult>> myDefaultResult = ContainerUtil.createConcurrentWeakKeySoftValueMap();
  /**
   * These counters advance only inside the logging methods, so they count only while tracing is
   * on.
   */
  private final AtomicLong myCacheMissCount = new AtomicLong();
  private final AtomicLong myCacheUseCount = new AtomicLong();
  private final AtomicLong myNoCacheCount = new AtomicLong();

  public JSTypeComparingCache() {
    myLogTrace = LOG.isTraceEnabled();
  }

  @NotNull
  public AssignableResult areAssignableTypes(@NotNull JSType lType, @NotNull JSType rType, @NotNull ProcessingContext processingContext) {
    final JSResolvedTypeId lTypeId = getTypeId(lType, processingContext);
    final JSResolvedTypeId rTypeId = getTypeId(rType, processingContext);

    // A null id means the pair cannot be cached; NO_CACHE tells the caller this apart from
    // NOT_SURE, which is a plain cache miss.
    if (lTypeId == null || rTypeId == null) {
      logNoCache(lType, rType);
      return AssignableResult.NO_CACHE;
    }

    return areAssignableIds(lTypeId, rTypeId, processingContext);
  }

  public void putAssignableTypes(@NotNull JSType lType,
                                 @NotNull JSType rType,
                                 @NotNull ProcessingContext processingContext,
                                 @NotNull AssignableResult result) {
    final JSResolvedTypeId lTypeId = getTypeId(lType, processingContext);
    final JSResolvedTypeId rTypeId = getTypeId(rType, processingContext);

    // Uncacheable pairs are skipped silently.
    if (lTypeId == null || rTypeId == null) {
      return;
    }

    putAssignableIds(lTypeId, rTypeId, processingContext, result);
  }

  @NotNull
  private AssignableResult areAssignableIds(@NotNull JSResolvedTypeId lType,
                                            @NotNull JSResolvedTypeId rType,
                                            @NotNull ProcessingContext context) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Equal ids short-circuit without touching the map.
    if (lType.equals(rType)) {
      //equal ids are always assignable
      logUsedCache(lType, rType, AssignableResult.ASSIGNABLE);
      return AssignableResult.ASSIGNABLE;
    }

    final Map<JSResolvedTypeId, Map<JSResolvedTypeId, AssignableResult>> map = getCachedMap(context);

    // A missing entry at either level yields NOT_SURE.
    final Map<JSResolvedTypeId, AssignableResult> compared = map.getOrDefault(lType, Collections.emptyMap());
    final AssignableResult assignableResult = compared.getOrDefault(rType, AssignableResult.NOT_SURE);

    logUsedCache(lType, rType, assignableResult);
    return assignableResult;
  }

  @NotNull
  private Map<JSResolvedTypeId, Map<JSResolvedTypeId, AssignableResult>> getCachedMap(@NotNull ProcessingContext context) {
    // The context is ignored; every caller shares the single map.
    return myDefaultResult;
  }

  private void putAssignableIds(@NotNull JSResolvedTypeId lType,
                                @NotNull JSResolvedTypeId rType,
                                @NotNull ProcessingContext context,
                                @NotNull AssignableResult result) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final Map<JSResolvedTypeId, Map<JSResolvedTypeId, AssignableResult>> toUse = getCachedMap(context);

    final Map<JSResolvedTypeId, AssignableResult> map =
      toUse.computeIfAbsent(lType, el -> ContainerUtil.createConcurrentWeakMap());

    // putIfAbsent keeps the first result stored for a pair; a later, different result for the same
    // pair is dropped.
    map.putIfAbsent(rType, result);
    logWasCached(lType, rType, result);
  }

  @Nullable
  private static JSResolvedTypeId getTypeId(@NotNull JSType type, @NotNull ProcessingContext context) {
    // ECMA types never receive an id, so they are never cached.
    if (type.isEcma()) return null;

    return isCacheableType(type, true, context) ? type.getResolvedTypeId() : null;
  }

  /**
   * Named types, and generic, composite, array and generic parameter types built of cacheable parts, can be cached
   */
  private static boolean isCacheableType(@Nullable JSType type, boolean isTopLevelType, @NotNull ProcessingContext context) {

    // A null part counts as cacheable, so a nested parameter without a constraint does not block
    // caching.
    if (type instanceof JSNamedType || type == null) return true;

    if (type instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      List<JSType> arguments = genericType.getArguments();

      final JSType mainType = genericType.getType();

      // Every argument and the main type must be cacheable; an empty argument list passes
      // allMatch.
      boolean hasComplexArguments = arguments.stream()
        .allMatch((el) ->isCacheableType(el, false, context));
      return hasComplexArguments && isCacheableType(mainType, false, context);
    }

    if (type instanceof JSCompositeTypeBaseImpl) {
      return ((JSCompositeTypeBaseImpl)type).getTypes().stream().allMatch((el) -> isCacheableType(el, false, context));
    }


    // An array is cacheable when its element type is; otherwise the later checks still apply.
    if (type instanceof JSArrayType) {
      JSType nestedType = ((JSArrayType)type).getType();
      if (isCacheableType(nestedType, false, context)) return true;
    }

    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      // At top level a generic parameter needs a non-null constraint, while nested ones may have
      // none. Even then it is cacheable only while not applying, so a bare top-level T without a
      // constraint reaches the final line and is rejected.
      if (!isTopLevelType || (constraintType != null)) {
        if (isCacheableType(constraintType, false, context)) return !((JSGenericParameterImpl)type).isApplying();
      }
    }
    // any is cacheable only nested, so an array of any is accepted but a top-level any is not.
    return !isTopLevelType && type instanceof JSAnyType;
  }


  private void logWasCached(@NotNull JSResolvedTypeId lType, @NotNull JSResolvedTypeId rType, @NotNull AssignableResult result) {
    if (myLogTrace) {
      LOG.info(String.format("Cached result %d. ltype: %s, rtype: %s, assignable: %s", myCacheMissCount.incrementAndGet(), lType, rType,
                             result));
    }
  }

  private void logNoCache(@NotNull JSType lType, @NotNull JSType rType) {
    if (myLogTrace) {
      LOG.info(String.format("No caching (%s). ltype: %s, rtype: %s", myNoCacheCount.incrementAndGet(), lType, rType));
    }
  }

  private void logUsedCache(@NotNull JSResolvedTypeId lType, @NotNull JSResolvedTypeId rType, @NotNull AssignableResult result) {
    if (myLogTrace) {
      // Only strict results are logged and counted as cache uses; NOT_SURE misses are not.
      if (result.isStrict()) {
        LOG.info(String.format("Used cached value (%s). ltype: %s, rtype: %s, assignable: %s", myCacheUseCount.incrementAndGet(), lType,
                               rType, result));
      }
    }
  }
}
