package com.intellij.lang.javascript.modules;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A fix that imports a module at a reference: the module path it imports and the action itself. */
public interface ImportJSModuleBaseFix {
  /** The module path written into the import or require. */
  @NotNull
  String getPath();

  /** Adds the import for the reference element (editor may be null in batch mode). */
  void invokeAction(@NotNull PsiElement element, @Nullable Editor editor);
}
