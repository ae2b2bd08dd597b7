// Stand-in for the host: shows hints in the editor (shows nothing here).
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public class HintManager {
  private static final HintManager ourInstance = new HintManager();

  public static HintManager getInstance() {
    return ourInstance;
  }

  public void showErrorHint(@NotNull Editor editor, @NotNull String text) {
  }

  public void showInformationHint(@NotNull Editor editor, @NotNull String text) {
  }

  /** No hint is shown here, so the action is never run. */
  public void showQuestionHint(@NotNull Editor editor, @NotNull String text, int offset1, int offset2,
                               @NotNull QuestionAction action) {
  }
}
