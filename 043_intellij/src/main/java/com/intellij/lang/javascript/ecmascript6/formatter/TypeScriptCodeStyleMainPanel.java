/*
 * Builds the TypeScript code style settings page, where the constructor binds the page to the
 * TypeScript language and initTabs appends an imports tab to the inherited ones.
 */
package com.intellij.lang.javascript.ecmascript6.formatter;

import com.intellij.application.options.TabbedLanguageCodeStylePanel;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.formatter.ES6CodeStyleImportsPanel;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleImportsPanel;
import com.intellij.psi.codeStyle.CodeStyleSettings;

/**
 * TypeScript code style settings page: the base panel's tabs and the TypeScript imports tab.
 */
public class TypeScriptCodeStyleMainPanel extends TabbedLanguageCodeStylePanel {
  public TypeScriptCodeStyleMainPanel(CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    super(JavaScriptSupportLoader.TYPESCRIPT, currentSettings, settings);
  }

  @Override
  protected void initTabs(CodeStyleSettings settings) {
    // The inherited tabs are set up first, so the imports tab is added after them.
    super.initTabs(settings);
    // The shared ES6 imports panel is built for TypeScript files, with TypeScript's own import
    // options.
    addTab(ES6CodeStyleImportsPanel.getImportsCodeStylePanel(settings, TypeScriptFileType.INSTANCE, new TypeScriptCodeStyleImportsPanel()));
  }
}
