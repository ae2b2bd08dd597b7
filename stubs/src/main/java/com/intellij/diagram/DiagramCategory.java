// Stand-in for the host: a category of diagram content the user can switch on and off.
package com.intellij.diagram;

import javax.swing.Icon;

public class DiagramCategory {
  private final String myName;
  private final Icon myIcon;
  private final boolean myEnabledByDefault;

  public DiagramCategory(String name, Icon icon) {
    this(name, icon, true);
  }

  public DiagramCategory(String name, Icon icon, boolean enabledByDefault) {
    this(name, icon, enabledByDefault, true, true);
  }

  public DiagramCategory(String name, Icon icon, boolean enabledByDefault, boolean canBeHidden, boolean isEnabledInDependencyDiagram) {
    myName = name;
    myIcon = icon;
    myEnabledByDefault = enabledByDefault;
  }

  public String getName() {
    return myName;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public boolean isEnabledByDefault() {
    return myEnabledByDefault;
  }
}
