/*
 * Sets up the TypeScript code style page. The base configurable gets the settings, their editable
 * copy and a localized tab name, and it builds a TypeScriptCodeStyleMainPanel whenever a panel is
 * requested.
 */
package com.intellij.lang.javascript.ecmascript6.formatter;

import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCodeStyleConfigurable extends CodeStyleAbstractConfigurable {
  public TypeScriptCodeStyleConfigurable(@NotNull CodeStyleSettings settings,
                                         CodeStyleSettings cloneSettings) {
    super(settings, cloneSettings, JSBundle.message("typescript.code.style.tab.name"));
  }

  @Override
  protected CodeStyleAbstractPanel createPanel(CodeStyleSettings settings) {
    // The panel gets two settings objects: the configurable's current settings and the settings
    // passed to createPanel.
    return new TypeScriptCodeStyleMainPanel(getCurrentSettings(), settings);
  }

  @Override
  @Nullable
  public String getHelpTopic() {
    return "reference.settingsdialog.codestyle.typescript";
  }
}
