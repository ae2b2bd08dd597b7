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

  public void addImplicitElement(@NotNull String name, @NotNull JSElementProxy proxy) {
    myImplicitElements.computeIfAbsent(name, k -> new ArrayList<>()).add(proxy);
  }
}
