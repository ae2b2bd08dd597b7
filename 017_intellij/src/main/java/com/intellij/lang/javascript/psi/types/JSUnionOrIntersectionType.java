/*
 * Common interface for union and intersection types, exposing their component list, a component
 * transformation and a set of optimization flags stored under KEY_RESOLVE_OPTIMIZED. Each
 * OptimizedKind lists the weaker kinds it includes, so one stored kind also tells which lesser
 * optimizations it covers.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.Key;
import com.intellij.util.NullableFunction;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface JSUnionOrIntersectionType extends JSType {
  @NotNull List<JSType> getTypes();

  @NotNull JSType transformTypes(@NotNull NullableFunction<? super JSType, JSType> transform);

  Key<EnumSet<OptimizedKind>> KEY_RESOLVE_OPTIMIZED = Key.create("composite.types.optimized.flag");
  enum OptimizedKind {
    NOT_OPTIMIZED,
    OPTIMIZED_NO_RESOLVE,
    /** Resolves members but does not substitute them. */
    OPTIMIZED_SUBSTITUTE(OPTIMIZED_NO_RESOLVE),
    /**
     * For example, OPTIMIZED_SIMPLE includes OPTIMIZED_NO_RESOLVE and OPTIMIZED_SUBSTITUTE, while
     * NOT_OPTIMIZED includes none.
     */
    OPTIMIZED_SIMPLE(OPTIMIZED_NO_RESOLVE, OPTIMIZED_SUBSTITUTE),
    OPTIMIZED_REMOVED_NULL_UNDEFINED(OPTIMIZED_NO_RESOLVE, OPTIMIZED_SUBSTITUTE, OPTIMIZED_SIMPLE),
    OPTIMIZED_REMOVED_FALSY(OPTIMIZED_NO_RESOLVE, OPTIMIZED_SUBSTITUTE, OPTIMIZED_SIMPLE, OPTIMIZED_REMOVED_NULL_UNDEFINED);

    private final OptimizedKind[] myIncluded;

    OptimizedKind(OptimizedKind... included) {
      myIncluded = included;
    }

    /** The weaker kinds a type optimized with this kind also satisfies. */
    public @NotNull Set<OptimizedKind> getIncluded() {
      // Set.of returns an immutable set, which is empty for NOT_OPTIMIZED and
      // OPTIMIZED_NO_RESOLVE.
      return Set.of(myIncluded);
    }
  }

  default @NotNull Set<OptimizedKind> getResolvedOptimized() {
    final EnumSet<OptimizedKind> flags = getResolvedFlag(KEY_RESOLVE_OPTIMIZED);
    // A missing flag yields an empty set instead of null.
    return flags == null ? Collections.emptySet() : flags;
  }

  default boolean isUnionType() {
    return this instanceof JSUnionType;
  }

}
