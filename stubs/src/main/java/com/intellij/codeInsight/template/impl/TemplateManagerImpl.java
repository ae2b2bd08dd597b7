// Stand-in for the host: the live template manager's test and lookup helpers (no editor runs templates here).
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.TemplateActionContext;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class TemplateManagerImpl {
  /** Turns template testing on until the disposable is disposed; nothing to turn on here. */
  public static void setTemplateTesting(@NotNull Disposable parentDisposable) {
  }

  /** The template running in the editor; none here. */
  public static @Nullable TemplateState getTemplateState(@NotNull Editor editor) {
    return null;
  }

  /** The templates that apply in the context; none here. */
  public static @NotNull List<TemplateImpl> listApplicableTemplateWithInsertingDummyIdentifier(@NotNull TemplateActionContext context) {
    return List.of();
  }
}
