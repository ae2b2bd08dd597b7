/*
 * Supplies the IDE's code style page for HAML. It ties these settings to the HAML language, gives
 * a nested sample document for the preview, seeds the defaults with a two-space indent, and uses
 * the smart indent editor for the indent options tab.
 */
package org.jetbrains.plugins.haml.settings;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.application.options.SmartIndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.haml.HAMLLanguage;

public class HAMLLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {
    @NotNull
    public Language getLanguage() {
        return HAMLLanguage.INSTANCE;
    }

    @Override
    public String getCodeSample(@NotNull SettingsType settingsType) {
        // Each nesting level in this sample sits two spaces deeper than its parent, matching the
        // default INDENT_SIZE set below.
        return "#content\n" +
                "  %h1\n" +
                "    %h2\n" +
                "      text text text\n" +
                "      text text text\n" +
                "    #my\n" +
                "      .middle.center\n" +
                "        text text text";

    }

    @Override
    public CommonCodeStyleSettings getDefaultCommonSettings() {
        CommonCodeStyleSettings defaultSettings = new CommonCodeStyleSettings(HAMLLanguage.INSTANCE);
        // INDENT_SIZE is set on the indent options that initIndentOptions creates for
        // defaultSettings, so the returned settings carry the two-space indent.
        CommonCodeStyleSettings.IndentOptions indentOptions = defaultSettings.initIndentOptions();
        indentOptions.INDENT_SIZE = 2;
        return defaultSettings;
    }

    @Override
    public IndentOptionsEditor getIndentOptionsEditor() {
        return new SmartIndentOptionsEditor();
    }
}
