package com.intellij.lang.javascript.buildTools.base;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The selected and the collapsed nodes of a buildfile's subtree, taken before its children are rebuilt and restored after.
 */
final class JsbtTreeUiState {
  private final List<JsbtPersistentPath> mySelectedPaths = new ArrayList<>();
  private final List<JsbtPersistentPath> myCollapsedPaths = new ArrayList<>();

  void addSelectedPath(@NotNull JsbtPersistentPath path) {
    mySelectedPaths.add(path);
  }

  void addCollapsedPath(@NotNull JsbtPersistentPath path) {
    myCollapsedPaths.add(path);
  }

  @NotNull
  List<JsbtPersistentPath> getSelectedPaths() {
    return mySelectedPaths;
  }

  @NotNull
  List<JsbtPersistentPath> getCollapsedPaths() {
    return myCollapsedPaths;
  }
}
