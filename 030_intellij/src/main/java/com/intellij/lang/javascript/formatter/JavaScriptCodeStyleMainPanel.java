/*
 * Builds the tabbed JavaScript code style settings page. It keeps the base tabs from
 * TabbedLanguageCodeStylePanel and then adds, in order, a punctuation tab, the general JS code
 * style tab and an ES6 imports tab.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.TabbedLanguageCodeStylePanel;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.punctuation.JSCodeStylePunctuationPanel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class JavaScriptCodeStyleMainPanel extends TabbedLanguageCodeStylePanel {
  protected JavaScriptCodeStyleMainPanel(final CodeStyleSettings currentSettings, final CodeStyleSettings settings) {
    super(JavascriptLanguage.INSTANCE, currentSettings, settings);
  }

  @Override
  protected void initTabs(final CodeStyleSettings settings) {
    super.initTabs(settings);
    // The anonymous subclass ties the punctuation tab to the JavaScript file type through
    // getFileType.
    addTab(new JSCodeStylePunctuationPanel(JavascriptLanguage.INSTANCE, settings) {
      @Override
      @NotNull
      protected FileType getFileType() {
        return JavaScriptFileType.INSTANCE;
      }
    });
    addTab(new JSCodeStylePanel(JavascriptLanguage.INSTANCE, settings));
    // The imports panel is built for JSCodeStyleSettings and then wrapped by
    // getImportsCodeStylePanel together with the settings and the JavaScript file type.
    ES6CodeStyleImportsPanel panel = new ES6CodeStyleImportsPanel(JSCodeStyleSettings.class);
    addTab(ES6CodeStyleImportsPanel.getImportsCodeStylePanel(settings, JavaScriptFileType.INSTANCE, panel));
  }
}
