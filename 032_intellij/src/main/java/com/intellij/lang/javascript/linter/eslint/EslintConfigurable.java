/*
 * A settings page for ESLint. The outer class supplies the page id, its display name and the view.
 * The view keeps one Swing control for each EslintState property. setActualState copies a state
 * into the controls, and getActualState builds a fresh state from the trimmed text of the controls
 * plus the two inspection flags. The custom config path field is enabled or disabled in three
 * places: by the checkbox listener, by handleEnableStatusChanged and by setActualState.
 */
package com.intellij.lang.javascript.linter.eslint;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.linter.JSLinterBaseView;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ESLint settings page: the Node interpreter, the ESLint package, an optional custom config
 * file, an additional rules directory and extra command-line options (the fields of EslintState).
 */
public class EslintConfigurable extends JSLinterConfigurable<EslintState> {
  /**
   * The value getId returns, so the page is found under this constant.
   */
  public static final String ID = "settings.javascript.linters.eslint";

  public EslintConfigurable(@NotNull Project project, boolean fullModeDialog) {
    super(project, EslintConfiguration.class, fullModeDialog);
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getDisplayName() {
    return "ESLint";
  }

  @NotNull
  @Override
  protected JSLinterBaseView<EslintState> createBaseView() {
    return new EslintView();
  }

  /**
   * Every value is a plain text field or checkbox with no browsing. Whatever the user types
   * reaches the state unchanged except for trimming.
   */
  private static final class EslintView extends JSLinterBaseView<EslintState> {
    private final JTextField myInterpreterField = new JTextField();
    private final JTextField myPackageField = new JTextField();
    private final JCheckBox myCustomConfigCheckBox = new JCheckBox("Configuration file:");
    private final JTextField myCustomConfigField = new JTextField();
    private final JTextField myRulesDirField = new JTextField();
    private final JTextField myExtraOptionsField = new JTextField();

    private EslintView() {
      // While the user clicks, the path field follows the checkbox alone. The inspection enabled
      // flag is applied only by handleEnableStatusChanged and setActualState.
      myCustomConfigCheckBox.addActionListener(e -> myCustomConfigField.setEnabled(myCustomConfigCheckBox.isSelected()));
    }

    @Nullable
    @Override
    protected Component createTopRightComponent() {
      // A null result leaves the top-right slot of the base view without a component.
      return null;
    }

    @NotNull
    @Override
    protected Component createCenterComponent() {
      // Rows 0 to 4 give the top-to-bottom order, with labels in column 0 and fields in column 1.
      // Row 2 uses the checkbox itself as its label.
      JPanel panel = new JPanel(new GridBagLayout());
      addRow(panel, 0, new JLabel("Node interpreter:"), myInterpreterField);
      addRow(panel, 1, new JLabel("ESLint package:"), myPackageField);
      addRow(panel, 2, myCustomConfigCheckBox, myCustomConfigField);
      addRow(panel, 3, new JLabel("Additional rules directory:"), myRulesDirField);
      addRow(panel, 4, new JLabel("Extra eslint options:"), myExtraOptionsField);
      return panel;
    }

    /**
     * The label cell has weightx 0 and fill NONE, so it keeps its preferred width. The field cell
     * has weightx 1 and fill HORIZONTAL, so it takes all the extra width. Both cells get 4 pixels
     * above, and the label gets 8 pixels on its right as a gap before the field.
     */
    private static void addRow(@NotNull JPanel panel, int row, @NotNull Component label, @NotNull Component field) {
      panel.add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(4, 0, 0, 8), 0, 0));
      panel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                              new Insets(4, 0, 0, 0), 0, 0));
    }

    @Override
    protected void handleEnableStatusChanged(boolean enabled) {
      // The config path is editable only while a custom config is chosen.
      myCustomConfigField.setEnabled(enabled && myCustomConfigCheckBox.isSelected());
    }

    @NotNull
    @Override
    protected EslintState getActualState(boolean inspectionEnabled, boolean inspectionEnableChanged) {
      // Each text is trimmed before it is stored, so a field holding "  " yields "". The config
      // path is stored even while the checkbox is clear.
      EslintState.Builder builder = new EslintState.Builder()
        .setEslintPackagePath(myPackageField.getText().trim())
        .setCustomConfigFileUsed(myCustomConfigCheckBox.isSelected())
        .setCustomConfigFilePath(myCustomConfigField.getText().trim())
        .setAdditionalRulesDirPath(myRulesDirField.getText().trim())
        .setExtraOptions(myExtraOptionsField.getText().trim());
      String interpreter = myInterpreterField.getText().trim();
      // An empty field keeps the builder's default, the project interpreter.
      if (!StringUtil.isEmpty(interpreter)) {
        // The typed text becomes the reference name. setActualState shows getReferenceName, so the
        // same text comes back when the page is reloaded.
        builder.setInterpreterRef(NodeJsInterpreterRef.create(interpreter));
      }
      // The flags are chained on the built state, so setEnabled and setEnabledChanged must return
      // that state for the result to be an EslintState.
      return builder.build().setEnabled(inspectionEnabled).setEnabledChanged(inspectionEnableChanged);
    }

    @Override
    protected void setActualState(@NotNull EslintState state) {
      // This is the inverse of getActualState: each control takes the matching property of the
      // state.
      myInterpreterField.setText(state.getInterpreterRef().getReferenceName());
      myPackageField.setText(state.getEslintPackagePath());
      myCustomConfigCheckBox.setSelected(state.isCustomConfigFileUsed());
      myCustomConfigField.setText(state.getCustomConfigFilePath());
      // This is the same rule as handleEnableStatusChanged: the field is editable only when the
      // inspection is enabled and a custom config is selected.
      myCustomConfigField.setEnabled(state.isEnabled() && state.isCustomConfigFileUsed());
      myRulesDirField.setText(state.getAdditionalRulesDirPath());
      myExtraOptionsField.setText(state.getExtraOptions());
    }
  }
}
