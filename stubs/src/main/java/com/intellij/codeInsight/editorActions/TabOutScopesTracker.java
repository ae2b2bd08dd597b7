// Stand-in for the host: remembers spots Tab jumps out of (no editor here, so none are kept).
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public class TabOutScopesTracker {
  private static final TabOutScopesTracker INSTANCE = new TabOutScopesTracker();

  public static @NotNull TabOutScopesTracker getInstance() {
    return INSTANCE;
  }

  public void registerEmptyScopeAtCaret(@NotNull Editor editor) {
  }

  public void registerEmptyScope(@NotNull Editor editor, int offset) {
  }
}
