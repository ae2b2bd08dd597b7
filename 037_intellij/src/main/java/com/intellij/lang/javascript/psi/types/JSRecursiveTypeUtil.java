/*
 * Keeps recursive type comparisons from looping forever. It records, inside a ProcessingContext,
 * the ordered pairs of type ids or type names that are being compared right now. Each
 * computeWithRecursiveTypes overload first calls startRecursiveTypesComparison, which adds the
 * pair to a map of sets stored under a guard Key. If the pair is already there, the computation is
 * skipped and a fallback is returned. Otherwise the computation runs, and a finally block removes
 * the pair again. Each Key holds its own map, so a pair can be in progress under one key while
 * being free under another.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRecursiveTypeUtil {
  /**
   * Default guard for id pairs: it maps a first id to the set of second ids whose comparison with
   * it is in progress.
   */
  private static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> OUR_ALREADY_COMPARED_TYPES_KEY = Key.create("already.compared.types");
  /**
   * A separate guard for name pairs, so name-based and id-based comparisons never see each other's
   * entries.
   */
  private static final Key<Map<String, Set<String>>> OUR_ALREADY_COMPARED_NAMES_KEY = Key.create("already.compared.type.names");
  /** The pairs being checked for assignability. */
  public static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> ASSIGNABLE_KEY = Key.create("assignable.types");
  /** The pairs being compared while generic arguments are substituted. */
  public static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> GENERICS_SUBSTITUTION = Key.create("generics.substitution");

  public static <T> T computeWithRecursiveTypes(@NotNull JSType type1,
                                                @NotNull JSType type2,
                                                @NotNull ProcessingContext processingContext,
                                                @NotNull Computation<T> computation, T valueOnFailure) {
    return computeWithRecursiveTypes(type1.getResolvedTypeId(), type2.getResolvedTypeId(), processingContext, computation, valueOnFailure);
  }

  public static <T> T computeWithRecursiveTypes(@Nullable JSResolvedTypeId id1,
                                                @Nullable JSResolvedTypeId id2,
                                                @NotNull ProcessingContext processingContext,
                                                @NotNull Computation<T> computation, T valueOnFailure) {
    // The pair is already being compared further up the call stack, so the computation is not run
    // again. For example, if comparing A with B leads back to comparing A with B, the inner call
    // returns valueOnFailure and the cycle ends.
    if (!startRecursiveTypesComparison(id1, id2, processingContext)) {
      return valueOnFailure;
    }
    else {
      try {
        return computation.compute(processingContext);
      } finally {
        // The pair is removed even when compute throws, so that a later comparison of the same
        // pair that is not nested is not mistaken for recursion.
        endRecursiveTypesComparison(id1, id2, processingContext);
      }
    }
  }

  /** The same guard for callers that know the two types by name only. */
  public static <T> T computeWithRecursiveTypes(@Nullable String typeName1,
                                                @Nullable String typeName2,
                                                @NotNull ProcessingContext processingContext,
                                                @NotNull Computation<T> computation, T valueOnFailure) {
    // The name pair is guarded under the name key, so it does not clash with an id pair.
    if (!startRecursiveTypesComparison(typeName1, typeName2, processingContext, OUR_ALREADY_COMPARED_NAMES_KEY)) {
      return valueOnFailure;
    }
    try {
      return computation.compute(processingContext);
    } finally {
      endRecursiveTypesComparison(typeName1, typeName2, processingContext, OUR_ALREADY_COMPARED_NAMES_KEY);
    }
  }

  /**
   * The check of one pair under the given guard key: a pair already being checked under that key is taken to
   * hold (true) instead of being checked again.
   */
  public static boolean computeWithRecursiveTypes(@Nullable JSResolvedTypeId id1,
                                                  @Nullable JSResolvedTypeId id2,
                                                  @NotNull Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> guardKey,
                                                  @NotNull ProcessingContext processingContext,
                                                  @NotNull BooleanSupplier computation) {
    if (!startRecursiveTypesComparison(id1, id2, processingContext, guardKey)) {
      // A cycle counts as success, so the outer check decides the result. For example, while X is
      // checked as assignable to Y, a nested check of X to Y returns true, and the answer then
      // rests on the check's other parts.
      return true;
    }
    try {
      return computation.getAsBoolean();
    }
    finally {
      endRecursiveTypesComparison(id1, id2, processingContext, guardKey);
    }
  }

  /** As above, with the argument handed to the check together with the context. */
  public static <T> boolean computeWithRecursiveTypes(@Nullable JSResolvedTypeId id1,
                                                      @Nullable JSResolvedTypeId id2,
                                                      @NotNull Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> guardKey,
                                                      T argument,
                                                      @NotNull ProcessingContext processingContext,
                                                      @NotNull BiPredicate<? super T, ? super ProcessingContext> computation) {
    // Wraps the BiPredicate as a BooleanSupplier that captures the argument and the context.
    return computeWithRecursiveTypes(id1, id2, guardKey, processingContext, () -> computation.test(argument, processingContext));
  }

  /** The assignability check of a generic type's pair of ids under the assignability guard. */
  public static <T> boolean computeGenericRecursiveTypes(@Nullable JSResolvedTypeId id1,
                                                         @Nullable JSResolvedTypeId id2,
                                                         T argument,
                                                         @NotNull ProcessingContext processingContext,
                                                         @NotNull BiPredicate<? super T, ? super ProcessingContext> computation) {
    // All callers share ASSIGNABLE_KEY, so a pair in progress in one assignability check is
    // treated as recursive in any nested one that gets the same context.
    return computeWithRecursiveTypes(id1, id2, ASSIGNABLE_KEY, argument, processingContext, computation);
  }

  private static boolean startRecursiveTypesComparison(@Nullable JSResolvedTypeId thisType, @Nullable JSResolvedTypeId otherType, @NotNull ProcessingContext processingContext) {
    return startRecursiveTypesComparison(thisType, otherType, processingContext, OUR_ALREADY_COMPARED_TYPES_KEY);
  }

  private static <K> boolean startRecursiveTypesComparison(@Nullable K thisType, @Nullable K otherType, @NotNull ProcessingContext processingContext,
                                                           @NotNull Key<Map<K, Set<K>>> guardKey) {
    // Cancellation is checked at every nesting level, so a deep comparison can be stopped. It
    // throws before any state changes, so nothing needs undoing.
    ProgressIndicatorProvider.checkCanceled();
    // The guard map is created on first use and then stays in the context. All nested calls that
    // receive this context see the same map.
    Map<K, Set<K>> alreadyComparedTypes = processingContext.get(guardKey);
    if (alreadyComparedTypes == null) {
      alreadyComparedTypes = new THashMap<>();
      processingContext.put(guardKey, alreadyComparedTypes);
    }
    Set<K> types = alreadyComparedTypes.get(thisType);
    if (types == null) {
      types = new THashSet<>();
      types.add(otherType);
      alreadyComparedTypes.put(thisType, types);
      return true;
    } else {
      // Set.add returns false when the second id is already recorded for this first id, which
      // means the comparison is recursive. The pair is ordered, so (A,B) and (B,A) are separate
      // entries.
      return types.add(otherType);
    }
  }

  private static void endRecursiveTypesComparison(@Nullable JSResolvedTypeId thisType, @Nullable JSResolvedTypeId otherType, @NotNull ProcessingContext processingContext) {
    endRecursiveTypesComparison(thisType, otherType, processingContext, OUR_ALREADY_COMPARED_TYPES_KEY);
  }

  private static <K> void endRecursiveTypesComparison(@Nullable K thisType, @Nullable K otherType, @NotNull ProcessingContext processingContext,
                                                      @NotNull Key<Map<K, Set<K>>> guardKey) {
    Map<K, Set<K>> alreadyComparedTypes = processingContext.get(guardKey);
    if (alreadyComparedTypes != null) {
      Set<K> types = alreadyComparedTypes.get(thisType);
      if (types != null) {
        // Only the second element is removed. The first element's entry is dropped once its set is
        // empty, so the map holds only pairs that are still in progress.
        types.remove(otherType);
        if (types.isEmpty()) {
          alreadyComparedTypes.remove(thisType);
        }
      }
    }
  }

  /**
   * Only reads the map; it neither adds nor removes anything. It checks just the default id guard,
   * not the name, assignability or generics keys.
   */
  public static boolean isRecursiveComparison(@NotNull JSResolvedTypeId type1, @NotNull JSResolvedTypeId type2, @NotNull ProcessingContext processingContext) {
    Map<JSResolvedTypeId, Set<JSResolvedTypeId>> alreadyComparedTypes = processingContext.get(OUR_ALREADY_COMPARED_TYPES_KEY);
    if (alreadyComparedTypes == null) {
      return false;
    } else {
      Set<JSResolvedTypeId> types = alreadyComparedTypes.get(type1);
      if (types != null) {
        return types.contains(type2);
      }
      return false;
    }
  }

  /**
   * The computation gets the same context, so any nested guarded calls it makes share the
   * in-progress map.
   */
  public interface Computation<T> {
    T compute(ProcessingContext context);
  }
}
