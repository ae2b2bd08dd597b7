// Stand-in for the host: ties the lifetime of one disposable to another.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
  public static @NotNull Disposable newDisposable() {
    return () -> { };
  }

  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();

  private Disposer() {
  }

  public static synchronized void register(@NotNull Disposable parent, @NotNull Disposable child) {
    ourChildren.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
  }

  public static void dispose(@NotNull Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      children = ourChildren.remove(disposable);
    }
    if (children != null) {
      // Children are disposed in the order they were registered, while the host disposes them in
      // reverse order.
      for (Disposable child : children) dispose(child);
    }
    disposable.dispose();
  }
}
