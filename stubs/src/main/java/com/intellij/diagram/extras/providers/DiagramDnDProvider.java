// Stand-in for the host: drag and drop of outside elements onto a diagram.
package com.intellij.diagram.extras.providers;

import com.intellij.openapi.project.Project;

public interface DiagramDnDProvider<T> {
  boolean isAcceptedForDnD(Object element, Project project);

  T[] wrapToModelObject(Object element, Project project);
}
