package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-project service keeping the last layout of the task tree at each place it is shown; a new layout for a place replaces
 * the old one.
 */
public final class JsbtTreeLayoutManager {
  private final Map<String, JsbtTreeLayout> myLayouts = new ConcurrentHashMap<>();

  @NotNull
  public static JsbtTreeLayoutManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, JsbtTreeLayoutManager.class);
  }

  @Nullable
  public JsbtTreeLayout getLayout(@NotNull String place) {
    return myLayouts.get(place);
  }

  public void add(@NotNull JsbtTreeLayout layout) {
    myLayouts.put(layout.getPlace(), layout);
  }
}
