// Stand-in for the host: a soft reference with null-safe reading.
package com.intellij.reference;

import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

public class SoftReference<T> extends java.lang.ref.SoftReference<T> implements Supplier<T> {
  public SoftReference(T referent) {
    super(referent);
  }

  /** The referent, or null when the reference is null or cleared. */
  public static @Nullable <T> T deref(@Nullable Supplier<? extends T> reference) {
    return reference == null ? null : reference.get();
  }
}
