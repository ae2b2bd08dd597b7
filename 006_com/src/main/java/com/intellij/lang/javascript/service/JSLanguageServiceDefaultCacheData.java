/*
 * Keeps the non-null result of each cacheable command in a concurrent map keyed by the command, so
 * a later lookup with an equal command (by equals and hashCode) gets it back until clear or
 * dispose empties the map. Building the service object touches no cache state.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plain cache of a queue: it keeps the result of each cacheable command until it is cleared, and sends a simple
 * command's own arguments (other commands send nothing).
 */
public class JSLanguageServiceDefaultCacheData implements JSLanguageServiceCacheData {
  /**
   * ConcurrentHashMap rejects null values, so putCacheValue must filter null results before
   * storing.
   */
  private final Map<JSLanguageServiceCacheableCommand<?>, Object> myResults = new ConcurrentHashMap<>();

  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getValueFromCache(@NotNull JSLanguageServiceCacheableCommand<T> input) {
    // The cast holds because putCacheValue stores only a T under a command typed with T; an absent
    // key gives null, meaning nothing is cached.
    return (T)myResults.get(input);
  }

  @Nullable
  @Override
  public JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull JSLanguageServiceCommand input) {
    return input instanceof JSLanguageServiceSimpleCommand ? ((JSLanguageServiceSimpleCommand)input).toSerializableObject() : null;
  }

  @Override
  public <T> void putCacheValue(@NotNull JSLanguageServiceCacheableCommand<T> input, @Nullable JSLanguageServiceAnswer answer, @Nullable T result) {
    // A null result is not kept, so the same command goes to the service again next time.
    if (result != null) {
      myResults.put(input, result);
    }
  }

  @Override
  public void clear() {
    myResults.clear();
  }

  @Override
  public void dispose() {
    // Disposing only empties the map.
    clear();
  }
}
