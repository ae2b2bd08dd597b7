/*
 * Holds the dependencies parsed from the loader script's output as an immutable map keyed by name,
 * plus a flag for whether virtual locations were resolved, and is built through the nested
 * Builder. Equality and hashing use only those two values, so a reloaded tree with the same
 * content compares equal. The resolved form is computed lazily, once, on first request.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.AtomicNotNullLazyValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lightweight parsed result of {@code intellij-yarn-pnp-deps-tree-loader.js} output.
 */
class YarnPnpDependencyTree {
  private final @NotNull ImmutableMap<String, YarnPnpDependency> myDeps;
  private final boolean myVirtualResolved;
  /**
   * Computed on the first getResolvedDependencyTree call and reused afterwards; it is not part of
   * equals or hashCode.
   */
  private final AtomicNotNullLazyValue<YarnPnpResolvedDependencyTree> myResolvedDependencyTreeValue;

  private YarnPnpDependencyTree(@NotNull Map<String, YarnPnpDependency> deps, boolean virtualResolved) {
    myResolvedDependencyTreeValue = AtomicNotNullLazyValue.createValue(() -> {
      // Resolution is wrapped in a read action, so the caller need not hold one.
      return ReadAction.compute(() -> YarnPnpResolvedDependencyTree.create(YarnPnpDependencyTree.this));
    });
    //noinspection UnstableApiUsage
    myDeps = ImmutableMap.copyOf(deps);
    myVirtualResolved = virtualResolved;
  }

  @NotNull
  ImmutableMap<String, YarnPnpDependency> getDeps() {
    //noinspection UnstableApiUsage
    return myDeps;
  }

  boolean isVirtualResolved() {
    return myVirtualResolved;
  }

  public @NotNull YarnPnpResolvedDependencyTree getResolvedDependencyTree() {
    //noinspection UnstableApiUsage
    return myResolvedDependencyTreeValue.getValue();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    YarnPnpDependencyTree tree = (YarnPnpDependencyTree)o;
    return myVirtualResolved == tree.myVirtualResolved &&
           myDeps.equals(tree.myDeps);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myDeps, myVirtualResolved);
  }

  @Override
  public String toString() {
    return "deps=" + myDeps.values() +
           ", virtualResolved=" + myVirtualResolved;
  }

  public static class Builder {
    private final LinkedHashMap<String, YarnPnpDependency> myDeps = new LinkedHashMap<>();
    private boolean myVirtualResolved = false;

    public void addDependency(@NotNull String name,
                              @NotNull String requireableLocation,
                              @Nullable String requireableLocationWithVirtualResolved) {
      // A repeated name replaces the earlier entry but keeps its original position in the map.
      myDeps.put(name, new YarnPnpDependency(name, requireableLocation, requireableLocationWithVirtualResolved));
    }

    public void setVirtualResolved(boolean virtualResolved) {
      myVirtualResolved = virtualResolved;
    }

    public @NotNull YarnPnpDependencyTree build() {
      return new YarnPnpDependencyTree(myDeps, myVirtualResolved);
    }
  }
}
