package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Told of the buildfiles a build tool's file manager adds, selects, replaces or removes, and of a new sorting mode.
 */
public interface JsbtFileListener {
  void onBuildfileAdded(@NotNull VirtualFile buildfile);

  void onBuildfileSelected(@NotNull VirtualFile buildfile);

  void onBuildfileChanged(@NotNull VirtualFile oldBuildfile, @NotNull VirtualFile newBuildfile);

  void onBuildfileRemoved(@NotNull VirtualFile buildfile);

  void onSortingModeChanged(@NotNull JsbtSortingMode newSortingMode);
}
