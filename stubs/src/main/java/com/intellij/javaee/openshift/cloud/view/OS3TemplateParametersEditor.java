// Stand-in for the host: the table of template parameters (holds the items, shows nothing).
package com.intellij.javaee.openshift.cloud.view;

import com.intellij.javaee.openshift.agent.cloud.os3.OS3TemplateParameterDefinitionImpl;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.List;

public class OS3TemplateParametersEditor {
  private final JPanel myPanel = new JPanel();
  private List<OS3TemplateParameterDefinitionImpl> myItems;

  public JComponent getPanel() {
    return myPanel;
  }

  public void setItems(List<OS3TemplateParameterDefinitionImpl> items) {
    myItems = items;
  }

  public List<OS3TemplateParameterDefinitionImpl> getItems() {
    return myItems;
  }
}
