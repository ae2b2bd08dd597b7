// Stand-in for the host: marks the span in which a stub tree is being built (values cached for it live that long).
package com.intellij.psi.stubs;

import com.intellij.psi.util.CachedValueProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

public final class StubBuildCachedValuesManager {
  private StubBuildCachedValuesManager() {
  }

  public static void startBuildingStubs() {
  }

  public static void finishBuildingStubs() {
  }

  /** The provider's value for the holder; the stand-in computes it on each call and caches nothing. */
  public static <R, T> @Nullable R getCachedValueStubBuildOptimized(@NotNull T holder, @NotNull StubBuildCachedValueProvider<R, T> provider) {
    CachedValueProvider.Result<R> result = provider.compute(holder);
    return result == null ? null : result.getValue();
  }

  /** A named computation of a value of a holder, cached while stubs are built. */
  public static final class StubBuildCachedValueProvider<R, T> {
    private final String myName;
    private final Function<T, CachedValueProvider.Result<R>> myProvider;

    public StubBuildCachedValueProvider(@NotNull String name, @NotNull Function<T, CachedValueProvider.Result<R>> provider) {
      myName = name;
      myProvider = provider;
    }

    public @NotNull String getName() {
      return myName;
    }

    public @Nullable CachedValueProvider.Result<R> compute(@NotNull T holder) {
      return myProvider.apply(holder);
    }
  }
}
