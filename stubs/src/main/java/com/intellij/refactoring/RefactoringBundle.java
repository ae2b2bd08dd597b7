// Stand-in for the host: messages of the refactorings (the key stands for the text).
package com.intellij.refactoring;

import org.jetbrains.annotations.NotNull;

public final class RefactoringBundle {
  private RefactoringBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }

  public static @NotNull String getCannotRefactorMessage(String message) {
    return message == null ? "" : message;
  }
}
