/*
 * Wraps a Spring bean pointer for the integration diagram. It gives each node an empty name and
 * picks its icon from the bean: a DOM-declared bean uses its own presentation icon, a bean whose
 * type resolves to DirectChannel gets the channel icon, and any other bean falls back to the
 * superclass icon. Instances are made only through create.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.psi.PsiClass;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.xml.DomSpringBean;
import com.intellij.spring.perspectives.diagrams.beans.SpringBeanPointerWrapper;

import icons.SpringIntegrationIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class SpringIntegrationBeanPointerWrapper extends SpringBeanPointerWrapper{

  private SpringIntegrationBeanPointerWrapper(@NotNull SpringBeanPointer pointer) {
    super(pointer);
  }

  public static SpringIntegrationBeanPointerWrapper create(final SpringBeanPointer pointer) {
    return new SpringIntegrationBeanPointerWrapper(pointer);
  }

  @Override
  public String getName() {
    // Nodes carry no name text, so this is always empty.
    return "";
  }

  @Override
  public Icon getIcon() {
    SpringBeanPointer pointer = getWrapped();
    // An invalid pointer skips both checks below and gets the superclass icon.
    if (pointer.isValid()) {
      CommonSpringBean springBean = pointer.getSpringBean();
      if (springBean instanceof DomSpringBean) {
        return ((DomSpringBean)springBean).getPresentation().getIcon();
      }

      // Reached only for non-DOM beans. If the bean type resolves to no class, or to a class other
      // than DirectChannel, the default icon is used.
      PsiClass psiClass = PsiTypesUtil.getPsiClass(springBean.getBeanType());
      if (psiClass != null && "org.springframework.integration.channel.DirectChannel".equals(psiClass.getQualifiedName())) {
        return SpringIntegrationIcons.Diagram.Channel;
      }
    }

    return super.getIcon();
  }
}
