/*
 * Builds the settings page for the Closure Linter as three labelled text fields in a grid.
 * setActualState copies a stored state into the fields, and getActualState builds a new state from
 * them. The enabled flags passed in by the base class are carried through unchanged.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.linter.JSLinterBaseView;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Closure Linter settings page: the gjslint executable, the flag file and extra options (the fields of
 * GjsLintState).
 */
public class GjsLintConfigurable extends JSLinterConfigurable<GjsLintState> {
  /**
   * The identifier under which this page is registered and found.
   */
  public static final String ID = "settings.javascript.linters.gjslint";

  public GjsLintConfigurable(@NotNull Project project, boolean fullModeDialog) {
    // The configuration class passed here is the one whose state this page reads and writes.
    super(project, GjsLintConfiguration.class, fullModeDialog);
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getDisplayName() {
    return "Closure Linter";
  }

  @NotNull
  @Override
  protected JSLinterBaseView<GjsLintState> createBaseView() {
    // A new view with empty fields is created for each page; the base class fills it through
    // setActualState.
    return new GjsLintView();
  }

  private static final class GjsLintView extends JSLinterBaseView<GjsLintState> {
    private final JTextField myExecutableField = new JTextField();
    private final JTextField myConfigFileField = new JTextField();
    private final JTextField myExtraOptionsField = new JTextField();

    @Nullable
    @Override
    protected Component createTopRightComponent() {
      // This page shows no component at the top right.
      return null;
    }

    @NotNull
    @Override
    protected Component createCenterComponent() {
      JPanel panel = new JPanel(new GridBagLayout());
      // Row numbers give the grid positions, so labels and fields line up in two columns.
      addRow(panel, 0, "gjslint executable:", myExecutableField);
      addRow(panel, 1, "Flag file:", myConfigFileField);
      addRow(panel, 2, "Extra gjslint options:", myExtraOptionsField);
      return panel;
    }

    private static void addRow(@NotNull JPanel panel, int row, @NotNull String label, @NotNull Component field) {
      // The label sits in column 0 with weight 0, so it keeps its natural width, with 4 pixels
      // above it and 8 pixels before the field.
      panel.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                          new Insets(4, 0, 0, 8), 0, 0));
      // The field sits in column 1 with horizontal weight 1 and HORIZONTAL fill, so it takes all
      // the width that is left.
      panel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                              new Insets(4, 0, 0, 0), 0, 0));
    }

    @Override
    protected void handleEnableStatusChanged(boolean enabled) {
    }

    @NotNull
    @Override
    protected GjsLintState getActualState(boolean inspectionEnabled, boolean inspectionEnableChanged) {
      // Values are trimmed on the way out, so leading or trailing blanks typed in the fields never
      // reach the stored state.
      return new GjsLintState.Builder()
        .setExecutablePath(myExecutableField.getText().trim())
        .setConfigFilePath(myConfigFileField.getText().trim())
        .setExtraOptions(myExtraOptionsField.getText().trim())
        .setEnabled(inspectionEnabled)
        .setEnabledChanged(inspectionEnableChanged)
        .build();
    }

    @Override
    protected void setActualState(@NotNull GjsLintState state) {
      // Stored values are shown exactly as they are, without trimming.
      myExecutableField.setText(state.getExecutablePath());
      myConfigFileField.setText(state.getConfigFilePath());
      myExtraOptionsField.setText(state.getExtraOptions());
    }
  }
}
