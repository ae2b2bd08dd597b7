// Stand-in for the host: a Structure view made of several tabbed views.
package com.intellij.ide.structureView.impl;

import com.intellij.ide.structureView.StructureView;

import javax.swing.Icon;

public class StructureViewComposite {
  public static class StructureViewDescriptor {
    public final String title;
    public final StructureView structureView;
    public final Icon icon;

    public StructureViewDescriptor(String title, StructureView structureView, Icon icon) {
      this.title = title;
      this.structureView = structureView;
      this.icon = icon;
    }
  }
}
