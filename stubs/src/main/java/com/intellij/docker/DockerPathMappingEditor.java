// Stand-in for the host: the table of path mappings (holds the items, shows nothing).
package com.intellij.docker;

import com.intellij.docker.agent.settings.DockerPathMappingImpl;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;

public class DockerPathMappingEditor {
  private final JPanel myPanel = new JPanel();
  private List<DockerPathMappingImpl> myItems = new ArrayList<>();

  public JComponent getPanel() {
    return myPanel;
  }

  public List<DockerPathMappingImpl> getItems() {
    return myItems;
  }

  public void setItems(List<DockerPathMappingImpl> items) {
    myItems = items;
  }
}
