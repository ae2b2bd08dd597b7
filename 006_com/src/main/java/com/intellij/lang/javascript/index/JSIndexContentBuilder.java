package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.index.JSImplicitElementsIndex.JSElementProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Collects what the indexers find while walking one file: implicit elements by name, single
 * custom entries, and extra byte data by index name and then by data name. JSIndexContent keeps
 * these maps as they are.
 */
public class JSIndexContentBuilder {
  @NotNull
  public final Map<String, Collection<JSElementProxy>> myImplicitElements = new HashMap<>();

  @NotNull
  public final Map<String, String> myCustomSingleEntries = new HashMap<>();

  @NotNull
  public final Map<String, Map<String, byte[]>> myAdditionalData = new HashMap<>();

  /** What framework handlers keep for the file, each under its own key. */
  private final Map<com.intellij.openapi.util.Key<?>, Object> myAdditionalObjects = new HashMap<>();

  /** Keeps {@code value} under {@code key}; a later value for the same key replaces the earlier one. */
  public <T> void putAdditionalData(@NotNull com.intellij.openapi.util.Key<T> key, @NotNull T value) {
    myAdditionalObjects.put(key, value);
  }

  public void addImplicitElement(@NotNull String name, @NotNull JSElementProxy proxy) {
    myImplicitElements.computeIfAbsent(name, k -> new ArrayList<>()).add(proxy);
  }
}
