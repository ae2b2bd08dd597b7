/*
 * Finds the Haml code-style provider through LanguageCodeStyleSettingsProvider.EP_NAME and checks
 * its language, default indent size of 2, smart indent editor and the start of its indentation
 * sample.
 */
package org.jetbrains.plugins.haml.settings;

import com.intellij.application.options.SmartIndentOptionsEditor;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import org.jetbrains.plugins.haml.HAMLLanguage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Haml code-style page, joined at langCodeStyleSettingsProvider, indents by two spaces per level. */
class HamlCodeStyleSettingsProviderTest {
  @Test
  void defaultIndentIsTwoAndTheSampleNestsByTwo() {
    // Looking it up at the extension point confirms the registration as well as the settings.
    LanguageCodeStyleSettingsProvider provider =
      LanguageCodeStyleSettingsProvider.EP_NAME.findExtensionOrFail(HAMLLanguageCodeStyleSettingsProvider.class);
    assertSame(HAMLLanguage.INSTANCE, provider.getLanguage());

    CommonCodeStyleSettings settings = provider.getDefaultCommonSettings();
    assertEquals(2, settings.getIndentOptions().INDENT_SIZE);
    assertInstanceOf(SmartIndentOptionsEditor.class, provider.getIndentOptionsEditor());

    String sample = provider.getCodeSample(LanguageCodeStyleSettingsProvider.SettingsType.INDENT_SETTINGS);
    // Each nesting level in the sample adds two spaces: #content at 0, %h1 at 2, %h2 at 4.
    assertTrue(sample.startsWith("#content\n  %h1\n    %h2\n"), sample);
  }
}
