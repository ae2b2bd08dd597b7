package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a queue remembers of the service's state: the results of cacheable commands, and what each command
 * must send given what the service was already sent.
 */
public interface JSLanguageServiceCacheData extends Disposable {
  @Nullable
  <T> T getValueFromCache(@NotNull JSLanguageServiceCacheableCommand<T> input);

  /** The arguments to send for the command, or null when nothing needs to be sent. */
  @Nullable
  JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull JSLanguageServiceCommand input);

  <T> void putCacheValue(@NotNull JSLanguageServiceCacheableCommand<T> input, @Nullable JSLanguageServiceAnswer answer, @Nullable T result);

  void clear();
}
