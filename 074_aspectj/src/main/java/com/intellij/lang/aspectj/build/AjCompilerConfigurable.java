/*
 * Connects a project's AspectJ compiler settings object to an options panel shown in the IDE
 * settings. createComponent builds the panel. reset fills it from the settings fields, isModified
 * compares it against them, and apply copies its values back. disposeUIResources drops the panel.
 * isModified, apply and reset all dereference the panel, so they need createComponent to have run
 * and disposeUIResources not to have run yet.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.ui.AjCompilerOptionsPanel;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AjCompilerConfigurable implements Configurable {
  private final AjCompilerSettings mySettings;
  private final Project myProject;
  /**
   * Null until createComponent runs, and null again after disposeUIResources.
   */
  private AjCompilerOptionsPanel myOptionsPanel;

  public AjCompilerConfigurable(@NotNull AjCompilerSettings settings, @NotNull Project project) {
    myOptionsPanel = null;
    mySettings = settings;
    myProject = project;
  }

  @Nls
  public String getDisplayName() {
    return null;
  }

  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    myOptionsPanel = new AjCompilerOptionsPanel(myProject);
    return myOptionsPanel.getComponent();
  }

  /**
   * Comparing.equal treats two nulls as equal, so unset paths or parameters on both sides count as
   * unchanged. The first differing field short-circuits the rest.
   */
  public boolean isModified() {
    return
      !Comparing.equal(myOptionsPanel.getAjcPath(), mySettings.ajcPath) ||
      !Comparing.equal(myOptionsPanel.getCmdLineParams(), mySettings.cmdLineParams) ||
      !Comparing.equal(myOptionsPanel.isGenerateDebugInfo(), mySettings.debugInfo) ||
      !Comparing.equal(myOptionsPanel.isDelegateToJavac(), mySettings.delegateToJavac) ||
      !Comparing.equal(myOptionsPanel.areAptOptionsEnabled(), mySettings.aptOptionsEnabled);
  }

  /**
   * Writes the five panel values straight into the settings object's public fields with no
   * validation, so nothing here actually throws ConfigurationException.
   */
  public void apply() throws ConfigurationException {
    mySettings.ajcPath = myOptionsPanel.getAjcPath();
    mySettings.cmdLineParams = myOptionsPanel.getCmdLineParams();
    mySettings.debugInfo = myOptionsPanel.isGenerateDebugInfo();
    mySettings.delegateToJavac = myOptionsPanel.isDelegateToJavac();
    mySettings.aptOptionsEnabled = myOptionsPanel.areAptOptionsEnabled();
  }

  /**
   * Besides the five fields that apply writes back, this also pushes heapSize into the panel.
   */
  public void reset() {
    myOptionsPanel.setAjcPath(mySettings.ajcPath);
    myOptionsPanel.setHeapSize(mySettings.heapSize);
    myOptionsPanel.setCmdLineParams(mySettings.cmdLineParams);
    myOptionsPanel.setGenerateDebugInfo(mySettings.debugInfo);
    myOptionsPanel.setDelegateToJavac(mySettings.delegateToJavac);
    myOptionsPanel.setAptOptionsEnabled(mySettings.aptOptionsEnabled);
  }

  public void disposeUIResources() {
    myOptionsPanel = null;
  }
}
