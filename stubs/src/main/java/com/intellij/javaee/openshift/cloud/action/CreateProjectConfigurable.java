// Stand-in for the host: the form that asks for a new OpenShift 3 project's settings.
package com.intellij.javaee.openshift.cloud.action;

import com.intellij.javaee.openshift.agent.cloud.os3.OS3ProjectRequestConfigImpl;
import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CreateProjectConfigurable implements Configurable {
  public CreateProjectConfigurable(OS3ProjectRequestConfigImpl requestConfig) {
  }

  @Override
  public String getDisplayName() {
    return "Create Project";
  }

  @Override
  public JComponent createComponent() {
    return new JPanel();
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}
