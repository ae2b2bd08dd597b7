/*
 * Registers code style settings for the RBS language, with no preview sample and defaults that put
 * a space after the line comment marker.
 */
package com.intellij.lang.ruby.rbs.lang.formatter;

import com.intellij.lang.Language;
import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RbsCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {
    @Override
    public @Nullable String getCodeSample(@NotNull SettingsType settingsType) {
        // Returning null gives the settings page no sample text to preview.
        return null;
    }

    @Override
    public @NotNull Language getLanguage() {
        return RbsLanguage.getInstance();
    }

    @Override
    protected void customizeDefaults(@NotNull CommonCodeStyleSettings commonSettings,
                                     @NotNull CommonCodeStyleSettings.IndentOptions indentOptions) {
        // Both flags are set so that a space follows the comment marker whether a line is
        // commented out or reformatted.
        commonSettings.LINE_COMMENT_ADD_SPACE = true;
        commonSettings.LINE_COMMENT_ADD_SPACE_ON_REFORMAT = true;
    }
}
