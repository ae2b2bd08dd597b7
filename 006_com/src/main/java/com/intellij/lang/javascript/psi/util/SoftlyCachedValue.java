package com.intellij.lang.javascript.psi.util;

import com.intellij.psi.util.PsiModificationTracker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.SoftReference;

/**
 * A cached value held through a soft reference, valid while the PSI has not changed since it was
 * stored.
 */
public final class SoftlyCachedValue<T> {
  private final SoftReference<T> myValue;
  private final PsiModificationTracker myTracker;
  private final long myModificationCount;

  public SoftlyCachedValue(@NotNull T value, @NotNull PsiModificationTracker tracker) {
    myValue = new SoftReference<>(value);
    myTracker = tracker;
    myModificationCount = tracker.getModificationCount();
  }

  /** The value, or null when the PSI changed since it was stored or the value was collected. */
  @Nullable
  public T getUpToDateOrNull() {
    return myTracker.getModificationCount() == myModificationCount ? myValue.get() : null;
  }
}
