/*
 * Empty bodies for every JsbtFileListener callback; JsbtFileManager calls its listeners on the
 * caller's thread, outside its lock on the buildfile map.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link JsbtFileListener} that ignores every event; listeners override only the events they need.
 */
public class JsbtEventAdapter implements JsbtFileListener {
  @Override
  public void onBuildfileAdded(@NotNull VirtualFile buildfile) {
  }

  /**
   * JsbtFileManager.addBuildfile sends this instead of onBuildfileAdded when the buildfile is
   * already known.
   */
  @Override
  public void onBuildfileSelected(@NotNull VirtualFile buildfile) {
  }

  @Override
  public void onBuildfileChanged(@NotNull VirtualFile oldBuildfile, @NotNull VirtualFile newBuildfile) {
  }

  @Override
  public void onBuildfileRemoved(@NotNull VirtualFile buildfile) {
  }

  /**
   * JsbtFileManager.setSortingMode sends this only when the new mode differs from the current one.
   */
  @Override
  public void onSortingModeChanged(@NotNull JsbtSortingMode newSortingMode) {
  }
}
