// Stand-in for the host: the Ruby plug-in's editor of the settings common to Ruby run configurations.
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class RubyCommonRunParamsEditor {
  private JComponent myAnchor;

  public void resetEditorFrom(Object config) {
  }

  public void applyEditorTo(Object config) {
  }

  public JComponent getAnchor() {
    return myAnchor;
  }

  public void setAnchor(@Nullable JComponent anchor) {
    myAnchor = anchor;
  }
}
