// Stand-in for the host: the RBS plug-in's icons (blank here).
package com.intellij.lang.ruby.rbs;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class RbsIcons {
  public static final Icon RBS_LIBRARY_ICON = IconLoader.getIcon("/icons/rbs/rbsLibrary.svg", RbsIcons.class);

  private RbsIcons() {
  }
}
