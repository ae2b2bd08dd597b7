// Stand-in for the host: creates the builder of a diagram view (the stand-in host draws no diagrams).
package com.intellij.uml;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class UmlGraphBuilderFactory {
  private UmlGraphBuilderFactory() {
  }

  public static DiagramBuilder create(Project project, DiagramProvider provider, Object element, VirtualFile file) {
    throw new UnsupportedOperationException("The stand-in host draws no diagrams");
  }
}
