// Stand-in for the host: handles a typed character.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public interface TypedActionHandler {
  void execute(@NotNull Editor editor, char charTyped, @NotNull DataContext dataContext);
}
