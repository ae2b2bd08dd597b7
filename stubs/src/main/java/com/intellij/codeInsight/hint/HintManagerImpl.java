// Stand-in for the host: the editor's hint manager (shows nothing here).
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.ui.HintHint;
import com.intellij.ui.LightweightHint;
import org.jetbrains.annotations.NotNull;

import java.awt.Point;

public class HintManagerImpl extends HintManager {
  private static final HintManagerImpl ourInstance = new HintManagerImpl();

  public static @NotNull HintManagerImpl getInstanceImpl() {
    return ourInstance;
  }

  /** No layout here: every hint goes to the top left. */
  public static @NotNull Point getHintPosition(@NotNull LightweightHint hint, @NotNull Editor editor, @NotNull LogicalPosition pos,
                                               short constraint) {
    return new Point(0, 0);
  }

  /**
   * Ignores every argument and gives a blank HintHint, unlike the host, which builds it from the
   * editor and the point.
   */
  public static @NotNull HintHint createHintHint(@NotNull Editor editor, @NotNull Point p, @NotNull LightweightHint hint, short constraint) {
    return new HintHint();
  }

  public void showEditorHint(@NotNull LightweightHint hint, @NotNull Editor editor, @NotNull Point p, int flags, int timeout,
                             boolean reviveOnEditorChange, @NotNull HintHint hintInfo) {
  }
}
