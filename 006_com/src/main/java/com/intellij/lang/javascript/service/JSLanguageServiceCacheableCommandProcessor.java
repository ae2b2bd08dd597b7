package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes the result of a cacheable command from a fresh answer, or from the result kept for it. */
public interface JSLanguageServiceCacheableCommandProcessor<T> {
  @Nullable
  T process(@NotNull JSLanguageServiceCacheableCommand<T> command, @NotNull JSLanguageServiceObject object, @NotNull JSLanguageServiceAnswer answer);

  @Nullable
  T processFromCache(@NotNull JSLanguageServiceCacheableCommand<T> command, @NotNull T result);
}
