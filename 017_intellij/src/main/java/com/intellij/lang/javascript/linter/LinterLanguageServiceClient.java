package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.Nullable;

/** A client of a language service process, as a linter sees it: whether the process was created, and why not. */
public interface LinterLanguageServiceClient {
  boolean isServiceCreated();

  @Nullable
  String getServiceCreationError();
}
