package com.intellij.lang.javascript.psi.stubs.impl;

import org.jetbrains.annotations.Nullable;

/** A stub that keeps a type. */
public interface JSTypeHolderOwner {
  @Nullable
  JSStubElementTypeHolder getJSTypeHolder();

  /** The type text the kept holder is written as, or null where no type is kept. */
  @Nullable
  default String getSerializedTypeString() {
    JSStubElementTypeHolder holder = getJSTypeHolder();
    return holder != null ? holder.getSerializedTypeString() : null;
  }
}
