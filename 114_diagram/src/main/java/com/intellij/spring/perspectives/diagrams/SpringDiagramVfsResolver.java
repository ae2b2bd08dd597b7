package com.intellij.spring.perspectives.diagrams;

import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.openapi.project.Project;
import com.intellij.spring.perspectives.diagrams.beans.SpringAppContextWrapper;
import com.intellij.spring.perspectives.diagrams.beans.SpringBeanPointerWrapper;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Saves a Spring diagram element as its FQN and restores it: a bean pointer first, else an
 * application context file.
 */
public class SpringDiagramVfsResolver implements DiagramVfsResolver<SpringElementWrapper> {
  @Nullable
  @Override
  public String getQualifiedName(SpringElementWrapper element) {
    return element == null ? null : element.getFqn();
  }

  @Nullable
  @Override
  public SpringElementWrapper resolveElementByFQN(String fqn, Project project) {
    final SpringElementWrapper bean = SpringBeanPointerWrapper.resolveElementByFQN(fqn, project);
    return bean != null ? bean : SpringAppContextWrapper.resolveElementByFQN(fqn, project);
  }
}
