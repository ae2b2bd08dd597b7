// Stand-in for the host: a named key of a value, and a matcher that picks the value of the key a name asks for.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

public interface ValueKey<T> {
  @NotNull String getName();

  /** Starts matching the name against keys. */
  static @NotNull BeforeIf match(@NotNull String name) {
    return new BeforeIf(name);
  }

  final class BeforeIf {
    private final String myName;
    private boolean myMatched;
    private Object myValue;

    private BeforeIf(@NotNull String name) {
      myName = name;
    }

    public @NotNull String getName() {
      return myName;
    }

    /** Whether an earlier key was the name asked for. */
    public boolean isMatched() {
      return myMatched;
    }

    public <V> @NotNull Then<V> ifEq(@NotNull ValueKey<V> key) {
      return new Then<>(this, !myMatched && myName.equals(key.getName()));
    }

    /** The value of the matched key, null when no key matched. */
    public @Nullable Object orNull() {
      return myValue;
    }
  }

  final class Then<V> {
    private final BeforeIf myMatcher;
    private final boolean myEqual;

    private Then(@NotNull BeforeIf matcher, boolean equal) {
      myMatcher = matcher;
      myEqual = equal;
    }

    /** Computes the value when this key is the one asked for. */
    public @NotNull BeforeIf thenGet(@NotNull Supplier<? extends V> supplier) {
      if (myEqual) {
        myMatcher.myMatched = true;
        myMatcher.myValue = supplier.get();
      }
      return myMatcher;
    }
  }
}
