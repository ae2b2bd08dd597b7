package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Turns the service's answer to a sent command into the result its caller waits for. */
public interface JSLanguageServiceCommandProcessor<T> {
  @Nullable
  T process(@NotNull JSLanguageServiceObject serviceObject, @NotNull JSLanguageServiceAnswer answer);
}
