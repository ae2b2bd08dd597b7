package com.intellij.lang.javascript.psi.resolve;

import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.Set;

/** The items whose processing is in progress, so that a re-entered item can be told apart and skipped. */
public class JSRecursionGuard {
  private final Set<Object> myProcessingItems = new HashSet<>();

  public boolean isAlreadyProcessingItem(@NotNull Object item) {
    return myProcessingItems.contains(item);
  }

  public void addProcessingItem(@NotNull Object item) {
    myProcessingItems.add(item);
  }

  public void removeProcessingItem(@NotNull Object item) {
    myProcessingItems.remove(item);
  }
}
