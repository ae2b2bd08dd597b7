/*
 * Accepts an object as a diagram node only if it is an application-context wrapper whose module
 * uses Spring Integration and whose wrapped value, cast to PsiFile, is a configuration file in
 * use. The checks run in that order and stop at the first failure.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.psi.PsiFile;
import com.intellij.spring.integration.util.SpringIntegrationUtil;
import com.intellij.spring.model.utils.SpringModelUtils;
import com.intellij.spring.perspectives.diagrams.SpringDiagramElementManager;
import com.intellij.spring.perspectives.diagrams.beans.SpringAppContextWrapper;

public class SpringIntegrationDiagramElementManager extends SpringDiagramElementManager {

  @Override
  public boolean isAcceptableAsNode(final Object element) {
    if (!(element instanceof SpringAppContextWrapper)) {
      return false;
    }
    final SpringAppContextWrapper wrapper = (SpringAppContextWrapper)element;
    if (!SpringIntegrationUtil.isSpringIntegrationUsed(wrapper.getModule())) {
      return false;
    }

    return SpringModelUtils.getInstance().isUsedConfigurationFile((PsiFile)wrapper.getWrapped(), true);
  }
}
