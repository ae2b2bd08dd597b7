/*
 * Resolves a diagram element from its fully qualified name through the Spring resolver. Any
 * bean-pointer result is rewrapped by passing its wrapped pointer to
 * SpringIntegrationBeanPointerWrapper.create.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.openapi.project.Project;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.perspectives.diagrams.SpringDiagramVfsResolver;
import com.intellij.spring.perspectives.diagrams.beans.SpringBeanPointerWrapper;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;

public class SpringIntegrationDiagramVfsResolver extends SpringDiagramVfsResolver {

  @Override
  public SpringElementWrapper resolveElementByFQN(String fqn, Project project) {
    final SpringElementWrapper wrapper = super.resolveElementByFQN(fqn, project);
    // Null results and wrappers of any other kind are returned exactly as the superclass resolved
    // them.
    if (wrapper instanceof SpringBeanPointerWrapper) {
      final SpringBeanPointerWrapper beanPointerWrapper = (SpringBeanPointerWrapper)wrapper;
      return SpringIntegrationBeanPointerWrapper.create(beanPointerWrapper.getWrapped());
    }
    return wrapper;
  }

}
