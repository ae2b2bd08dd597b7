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

  /** Where the page stands in the list of languages. */
  public @NotNull DisplayPriority getDisplayPriority() {
    return DisplayPriority.LANGUAGE_SETTINGS;
  }

  /** Names the options the page shows on the tab of the settings type. */
  public void customizeSettings(@NotNull CodeStyleSettingsCustomizable consumer, @NotNull SettingsType settingsType) {
  }

  /** The preview file made from the code sample. */
  public @Nullable com.intellij.psi.PsiFile createFileFromText(com.intellij.openapi.project.Project project, String text) {
    return null;
  }

  /** The right margin of the preview; -1 for the settings' own. */
  public int getRightMargin(@NotNull SettingsType settingsType) {
    return -1;
  }
}
