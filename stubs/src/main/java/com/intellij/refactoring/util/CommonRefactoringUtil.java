// Stand-in for the host: shared refactoring helpers; headless, an error message is shown to no one.
package com.intellij.refactoring.util;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public final class CommonRefactoringUtil {
  private CommonRefactoringUtil() {
  }

  public static void showErrorMessage(String title, String message, @Nullable String helpId, @Nullable Project project) {
  }

  /** A hint over the editor telling why the action cannot go on (shown to no one here). */
  public static void showErrorHint(@org.jetbrains.annotations.NotNull Project project, @Nullable com.intellij.openapi.editor.Editor editor,
                                   String message, String title, @Nullable String helpId) {
  }

  /** Whether the element's file may be changed (asking the user to make it writable): always here. */
  public static boolean checkReadOnlyStatus(@org.jetbrains.annotations.NotNull com.intellij.psi.PsiElement element) {
    return true;
  }

  /** The text in bold, for a message in HTML. */
  public static String htmlEmphasize(@org.jetbrains.annotations.NotNull String text) {
    return "<b><code>" + text + "</code></b>";
  }
}
