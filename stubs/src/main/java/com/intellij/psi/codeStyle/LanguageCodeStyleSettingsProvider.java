// Stand-in for the host: a language's page of code-style settings (extension point langCodeStyleSettingsProvider).
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LanguageCodeStyleSettingsProvider {
  public static final ExtensionPointName<LanguageCodeStyleSettingsProvider> EP_NAME = ExtensionPointName.create("com.intellij.langCodeStyleSettingsProvider");

  public enum SettingsType {
    BLANK_LINES_SETTINGS, SPACING_SETTINGS, WRAPPING_AND_BRACES_SETTINGS, INDENT_SETTINGS, COMMENTER_SETTINGS, LANGUAGE_SPECIFIC
  }

  public abstract @Nullable String getCodeSample(@NotNull SettingsType settingsType);

  public abstract @NotNull Language getLanguage();

  protected void customizeDefaults(@NotNull CommonCodeStyleSettings commonSettings,
                                   @NotNull CommonCodeStyleSettings.IndentOptions indentOptions) {
  }

  public @Nullable CommonCodeStyleSettings getDefaultCommonSettings() {
    return null;
  }

  public @Nullable com.intellij.application.options.IndentOptionsEditor getIndentOptionsEditor() {
    return null;
  }
}
