package com.intellij.lang.typescript.intentions;

import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The import action for a TypeScript place, or for a TypeScript element of an external module:
 * the ES6 import action, whose executor writes TypeScript's import forms for a TypeScript file.
 */
public class TypeScriptImportAction extends ES6ImportAction {
  public TypeScriptImportAction(@Nullable Editor editor,
                                @Nullable PsiElement context,
                                @NonNls @Nullable String name,
                                @NotNull ImportElementFilter filter) {
    super(editor, context, name, filter);
  }
}
