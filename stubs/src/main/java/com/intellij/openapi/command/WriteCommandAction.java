// Stand-in for the host: runs a change as an undoable command (runs it at once here).
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WriteCommandAction {
  public static void runWriteCommandAction(@Nullable Project project, @Nullable String commandName, @Nullable String groupId,
                                           @NotNull Runnable runnable, PsiFile @NotNull ... files) {
    runnable.run();
  }
}
