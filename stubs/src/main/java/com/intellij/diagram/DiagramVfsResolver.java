// Stand-in for the host: turns a diagram element into a saved name and back.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public interface DiagramVfsResolver<T> {
  @Nullable String getQualifiedName(T element);

  @Nullable T resolveElementByFQN(String fqn, Project project);
}
