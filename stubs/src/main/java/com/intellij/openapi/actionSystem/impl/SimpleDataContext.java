// Stand-in for the host: a data context made of a map, falling back to a parent context.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext {
  public static @NotNull DataContext getSimpleContext(@NotNull Map<String, ?> data, @Nullable DataContext parent) {
    Map<String, Object> copy = new HashMap<>(data);
    return dataId -> copy.containsKey(dataId) ? copy.get(dataId) : parent == null ? null : parent.getData(dataId);
  }

  /** A context that holds the project alone. */
  public static @NotNull DataContext getProjectContext(@NotNull com.intellij.openapi.project.Project project) {
    return getSimpleContext(Map.of(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.getName(), project), null);
  }
}
