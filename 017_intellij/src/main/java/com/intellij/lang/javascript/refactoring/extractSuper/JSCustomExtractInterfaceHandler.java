package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/** Extracts an interface from what the caret stands at where the class-based Extract Interface does not apply. */
public interface JSCustomExtractInterfaceHandler {
  ExtensionPointName<JSCustomExtractInterfaceHandler> EP_NAME =
    ExtensionPointName.create("JavaScript.customExtractInterfaceHandler");

  boolean isAvailableOnEditorAndFile(@NotNull Editor editor, @NotNull PsiFile file);

  void invoke(@NotNull Editor editor, @NotNull PsiFile file);
}
