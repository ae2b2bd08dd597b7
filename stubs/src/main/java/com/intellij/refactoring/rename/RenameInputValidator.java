// Stand-in for the host: checks a new name typed in the rename dialog (extension point renameInputValidator).
package com.intellij.refactoring.rename;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RenameInputValidator {
  ExtensionPointName<RenameInputValidator> EP_NAME = ExtensionPointName.create("com.intellij.renameInputValidator");

  @NotNull ElementPattern<? extends PsiElement> getPattern();

  boolean isInputValid(@NotNull String newName, @Nullable PsiElement element, @Nullable ProcessingContext context);
}
