// Stand-in for the host: a typed-character handler that wraps another one.
package com.intellij.codeInsight.template.impl.editorActions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.ActionPlan;
import com.intellij.openapi.editor.actionSystem.TypedActionHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypedActionHandlerBase implements TypedActionHandler {
  protected final @Nullable TypedActionHandler myOriginalHandler;

  public TypedActionHandlerBase(@Nullable TypedActionHandler originalHandler) {
    myOriginalHandler = originalHandler;
  }

  /**
   * Empty in this stub, unlike the host, which passes the call on to the wrapped handler.
   */
  public void beforeExecute(@NotNull Editor editor, char c, @NotNull DataContext context, @NotNull ActionPlan plan) {
  }
}
