/*
 * Adds two TypeScript import options to the ES6 imports code style panel: resolving through
 * node_modules, and preferring paths from the TypeScript config. fillGeneralPanel creates both
 * checkboxes, so it must run before isModified, reset or apply reads them. Each option is stored
 * as TRUE, FALSE or GLOBAL, where GLOBAL defers to the application settings. reset shows the
 * effective value, and apply stores GLOBAL when the checkbox matches the application setting, or
 * an explicit value when it does not.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.ES6CodeStyleImportsPanel;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.ui.OptionGroup;
import com.intellij.ui.components.JBCheckBox;

import org.jetbrains.annotations.NotNull;

public class TypeScriptCodeStyleImportsPanel extends ES6CodeStyleImportsPanel {

  protected JBCheckBox myUseAbsolutePathJBCheckBox;
  protected JBCheckBox myUseNodeModulesResolutionImports;

  public TypeScriptCodeStyleImportsPanel() {
    super(TypeScriptCodeStyleSettings.class);
  }

  @Override
  protected void fillGeneralPanel(@NotNull OptionGroup group) {
    super.fillGeneralPanel(group);
    myUseNodeModulesResolutionImports = new JBCheckBox(JSBundle.message("js.import.options.use.node.resolution"));
    myUseAbsolutePathJBCheckBox = new JBCheckBox(JSBundle.message("typescript.import.options.use.config"));
    group.add(myUseNodeModulesResolutionImports);
    group.add(myUseAbsolutePathJBCheckBox);
  }

  @Override
  public boolean isModified(@NotNull CodeStyleSettings commonSettings) {
    final JSCodeStyleSettings jsSettings = getCustomJSSettings(commonSettings);

    // Effective values are compared, so a stored GLOBAL and a checkbox that matches the
    // application value count as unchanged.
    return super.isModified(commonSettings) ||
           getUseAbsolutePath(jsSettings) != myUseAbsolutePathJBCheckBox.isSelected() ||
           getUseNodeModulesResolution(jsSettings) != myUseNodeModulesResolutionImports.isSelected();
  }

  @Override
  public void reset(@NotNull CodeStyleSettings commonSettings) {
    super.reset(commonSettings);
    final JSCodeStyleSettings jsSettings = getCustomJSSettings(commonSettings);
    myUseAbsolutePathJBCheckBox.setSelected(getUseAbsolutePath(jsSettings));
    myUseNodeModulesResolutionImports.setSelected(getUseNodeModulesResolution(jsSettings));
  }

  @Override
  public void apply(@NotNull CodeStyleSettings commonSettings) {
    super.apply(commonSettings);
    final JSCodeStyleSettings jsSettings = getCustomJSSettings(commonSettings);
    applyUseAbsolutePath(jsSettings, myUseAbsolutePathJBCheckBox.isSelected());
    applyUseNodeModulesResolution(jsSettings, myUseNodeModulesResolutionImports.isSelected());
  }

  private boolean getUseAbsolutePath(@NotNull final JSCodeStyleSettings jsSettings) {
    final JSCodeStyleSettings.BooleanWithGlobalOption value = jsSettings.IMPORT_PREFER_ABSOLUTE_PATH;
    // With GLOBAL the application setting decides; with the application option on, GLOBAL yields
    // true, while otherwise only TRUE yields true.
    return value == JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL ? appSettings.isUseAbsoluteConfigPath() : value == JSCodeStyleSettings.BooleanWithGlobalOption.TRUE;
  }

  private boolean getUseNodeModulesResolution(@NotNull final JSCodeStyleSettings jsSettings) {
    final JSCodeStyleSettings.BooleanWithGlobalOption value = jsSettings.IMPORT_USE_NODE_RESOLUTION;
    return value == JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL ? appSettings.isUseNodeModulesResolutionImports() : value == JSCodeStyleSettings.BooleanWithGlobalOption.TRUE;
  }

  private void applyUseNodeModulesResolution(@NotNull final JSCodeStyleSettings jsSettings, boolean value) {
    // Storing GLOBAL on a match keeps this project following later changes to the application
    // setting. For example, with the application option on, a checked box stores GLOBAL and an
    // unchecked box stores FALSE.
    if (appSettings.isUseNodeModulesResolutionImports() == value) {
      jsSettings.IMPORT_USE_NODE_RESOLUTION = JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL;
    } else {
      jsSettings.IMPORT_USE_NODE_RESOLUTION = value ? JSCodeStyleSettings.BooleanWithGlobalOption.TRUE : JSCodeStyleSettings.BooleanWithGlobalOption.FALSE;
    }
  }

  private void applyUseAbsolutePath(@NotNull final JSCodeStyleSettings jsSettings, boolean value) {
    // This mirrors applyUseNodeModulesResolution, with the absolute-path application setting as
    // the reference value.
    if (appSettings.isUseAbsoluteConfigPath() == value) {
      jsSettings.IMPORT_PREFER_ABSOLUTE_PATH = JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL;
    } else {
      jsSettings.IMPORT_PREFER_ABSOLUTE_PATH = value ? JSCodeStyleSettings.BooleanWithGlobalOption.TRUE : JSCodeStyleSettings.BooleanWithGlobalOption.FALSE;
    }
  }
}
