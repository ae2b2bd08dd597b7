// Stand-in for the host: a typed key of the semantic service; sub-keys name narrower kinds.
package com.intellij.semantic;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

public final class SemKey<T> {
  private final String myDebugName;
  private final SemKey<?>[] mySupers;

  private SemKey(@NotNull String debugName, SemKey<?> @NotNull ... supers) {
    myDebugName = debugName;
    mySupers = supers;
  }

  public static <T> @NotNull SemKey<T> createKey(@NotNull String debugName, SemKey<? super T> @NotNull ... supers) {
    return new SemKey<>(debugName, supers);
  }

  public <K extends T> @NotNull SemKey<K> subKey(@NotNull String debugName, SemKey<? super K> @NotNull ... otherSupers) {
    SemKey<?>[] supers = Arrays.copyOf(otherSupers, otherSupers.length + 1, SemKey[].class);
    supers[otherSupers.length] = this;
    return new SemKey<>(debugName, supers);
  }

  public boolean isKindOf(@NotNull SemKey<?> another) {
    if (another == this) return true;
    for (SemKey<?> key : mySupers) {
      if (key.isKindOf(another)) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
