// Stand-in for the host: the entry point to the code-style settings of files and projects.
package com.intellij.application.options;

import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public final class CodeStyle {
  private static final CodeStyleSettings ourSettings = new CodeStyleSettings();

  private CodeStyle() {
  }

  /** The settings that apply to the file: the one shared set here. */
  /** The custom settings of that class for the file. */
  public static <T> T getCustomSettings(@NotNull PsiFile file, @NotNull Class<T> customSettingsClass) {
    return getSettings(file).getCustomSettings(customSettingsClass);
  }

  public static @NotNull CodeStyleSettings getSettings(@NotNull PsiFile file) {
    return ourSettings;
  }

  /** The settings of the project: the one shared set here. */
  public static @NotNull CodeStyleSettings getSettings(@NotNull com.intellij.openapi.project.Project project) {
    return ourSettings;
  }

  /** The common settings of the language that apply to the file. */
  public static @NotNull com.intellij.psi.codeStyle.CommonCodeStyleSettings getLanguageSettings(@NotNull PsiFile file,
                                                                                               @NotNull com.intellij.lang.Language language) {
    return getSettings(file).getCommonSettings(language);
  }
}
