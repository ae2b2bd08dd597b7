// Stand-in for the host: the Spring plug-in's file set detected from the code rather than configured.
package com.intellij.spring.facet;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public abstract class SpringAutodetectedFileSet extends SpringFileSet {
  private final Icon myIcon;

  protected SpringAutodetectedFileSet(@NotNull String id, @NotNull String name, @NotNull SpringFacet facet, Icon icon) {
    super(id, name, facet);
    myIcon = icon;
  }

  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public boolean isAutodetected() {
    return true;
  }
}
