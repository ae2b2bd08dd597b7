package com.intellij.lang.javascript.psi.stubs.impl;

import org.jetbrains.annotations.Nullable;

/** A stub whose extra data is computed apart from the stub tree and attached to it. */
public interface JSGistDataOwnerStub<T> {
  /** The extra data where it has been computed already, otherwise null. */
  @Nullable
  T getGistDataIfProvided();
}
