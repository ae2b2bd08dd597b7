// Stand-in for the host: a coverage tool (one instance per class).
package com.intellij.coverage;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds each runner through its no-argument constructor, not from the IDE's registered
 * extensions.
 */
public abstract class CoverageRunner {
  private static final Map<Class<?>, CoverageRunner> ourInstances = new ConcurrentHashMap<>();

  public static <T extends CoverageRunner> @NotNull T getInstance(@NotNull Class<T> runnerClass) {
    return runnerClass.cast(ourInstances.computeIfAbsent(runnerClass, c -> {
      try {
        return runnerClass.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }));
  }
}
