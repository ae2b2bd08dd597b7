/*
 * Builds a two-column form of two radio buttons and labelled text fields, with getters and setters
 * that read and write those fields directly. The radio buttons stand for a TestType: with the
 * feature file button selected it is TEST_SCRIPT, otherwise ALL_IN_FOLDER. Setters turn null into
 * an empty string before showing it.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams;

/**
 * The part of the Cucumber run configuration editor that says what to run: all features of a
 * folder or one feature file, the scenario name and tags filters, and the runner options.
 */
public class GeneralCucumberParamsEditor {
  private final Project myProject;
  /**
   * GridLayout(0, 2) makes two columns and as many rows as needed, so components fill in pairs
   * from left to right and the order of the add calls decides the layout.
   */
  private final JPanel myMainPanel = new JPanel(new GridLayout(0, 2));
  private final JRadioButton myAllInFolderRB = new JRadioButton("All features in folder");
  private final JRadioButton myFeatureFileRB = new JRadioButton("Feature file");
  private final JTextField myFeaturesFolderField = new JTextField();
  private final JTextField myFeatureFileField = new JTextField();
  private final JTextField myNameFilterField = new JTextField();
  private final JTextField myTagsFilterField = new JTextField();
  private final JTextField myRunnerOptionsField = new JTextField();
  private JComponent myAnchor;

  public GeneralCucumberParamsEditor(@NotNull Project project) {
    myProject = project;
    // The group makes the two buttons exclusive; selecting the folder button first means a new
    // editor reports ALL_IN_FOLDER.
    ButtonGroup group = new ButtonGroup();
    group.add(myAllInFolderRB);
    group.add(myFeatureFileRB);
    myAllInFolderRB.setSelected(true);

    // The two radio buttons fill the first grid row, one per column, before the label and field
    // rows.
    myMainPanel.add(myAllInFolderRB);
    myMainPanel.add(myFeatureFileRB);
    addRow("Features folder:", myFeaturesFolderField);
    addRow("Feature file:", myFeatureFileField);
    addRow("Element name filter:", myNameFilterField);
    addRow("Tags filter:", myTagsFilterField);
    addRow("Runner options:", myRunnerOptionsField);
  }

  /**
   * Adds a label and its field as one grid row; both add calls are needed to keep the pairs
   * aligned.
   */
  private void addRow(String label, JComponent field) {
    myMainPanel.add(new JLabel(label));
    myMainPanel.add(field);
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public String getFeaturesFolderPath() {
    return myFeaturesFolderField.getText();
  }

  public void setFeaturesFolderPath(String path) {
    // notNullize turns null into an empty string here and in the other setters, so a missing value
    // shows as an empty field.
    myFeaturesFolderField.setText(StringUtil.notNullize(path));
  }

  public String getFeaturesFilePath() {
    return myFeatureFileField.getText();
  }

  public void setFeatureFilePath(String path) {
    myFeatureFileField.setText(StringUtil.notNullize(path));
  }

  public String getTagsFilters() {
    return myTagsFilterField.getText();
  }

  public void setTagsFilter(String tags) {
    myTagsFilterField.setText(StringUtil.notNullize(tags));
  }

  public String getFeatureElementNameFilter() {
    return myNameFilterField.getText();
  }

  public void setFeatureElementNameFilter(String nameFilter) {
    myNameFilterField.setText(StringUtil.notNullize(nameFilter));
  }

  public String getRunnerOptions() {
    return myRunnerOptionsField.getText();
  }

  public void setRunnerOptions(String options) {
    myRunnerOptionsField.setText(StringUtil.notNullize(options));
  }

  /**
   * A feature file is run as TEST_SCRIPT; a folder of features as ALL_IN_FOLDER.
   */
  public AbstractRubyTestsRunConfigurationParams.TestType getTestType() {
    return myFeatureFileRB.isSelected()
           ? AbstractRubyTestsRunConfigurationParams.TestType.TEST_SCRIPT
           : AbstractRubyTestsRunConfigurationParams.TestType.ALL_IN_FOLDER;
  }

  public void setTestType(@NotNull AbstractRubyTestsRunConfigurationParams.TestType testType) {
    // Any value other than TEST_SCRIPT selects the folder button, so for such a value getTestType
    // afterwards returns ALL_IN_FOLDER.
    if (testType == AbstractRubyTestsRunConfigurationParams.TestType.TEST_SCRIPT) {
      myFeatureFileRB.setSelected(true);
    }
    else {
      myAllInFolderRB.setSelected(true);
    }
  }

  public void setAnchor(JComponent anchor) {
    myAnchor = anchor;
  }
}
