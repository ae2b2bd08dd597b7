// Stand-in for the host: the action that creates a file from a file template.
package com.intellij.ide.actions;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public class CreateFileFromTemplateAction {
  /** No template engine here: creates nothing. */
  public static @Nullable PsiFile createFileFromTemplate(@Nullable String name, @NotNull FileTemplate template, @NotNull PsiDirectory dir,
                                                         @Nullable Object defaultTemplateProperty, boolean openFile,
                                                         @NotNull Map<String, String> liveTemplateDefaultValues) {
    return null;
  }
}
