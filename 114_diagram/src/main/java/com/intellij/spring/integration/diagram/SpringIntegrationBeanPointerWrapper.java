/*
 * Wraps a Spring bean pointer for the integration diagram. Every node gets an empty name. The icon
 * is chosen in order: the presentation icon for XML-defined beans, then a channel icon for beans
 * typed exactly as DirectChannel, and otherwise the inherited icon.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.xml.DomSpringBean;
import com.intellij.spring.perspectives.diagrams.beans.SpringBeanPointerWrapper;

import icons.SpringIntegrationIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class SpringIntegrationBeanPointerWrapper extends SpringBeanPointerWrapper {

  /**
   * Private, so instances come only from the static factory below.
   */
  private SpringIntegrationBeanPointerWrapper(@NotNull SpringBeanPointer pointer, Module module) {
    super(pointer, module);
  }

  public static SpringIntegrationBeanPointerWrapper createIntegrationBeanWrapper(SpringBeanPointer pointer, Module module) {
    return new SpringIntegrationBeanPointerWrapper(pointer, module);
  }

  @Override
  public String getName() {
    // The name is empty for every wrapped bean, whatever its id or type.
    return "";
  }

  @Override
  public Icon getIcon() {
    // The cast holds because the constructor only ever receives a SpringBeanPointer.
    final SpringBeanPointer wrapped = (SpringBeanPointer)getWrapped();
    // An invalid pointer skips straight to the inherited icon, so getSpringBean is read only from
    // a valid pointer.
    if (wrapped.isValid()) {
      final CommonSpringBean bean = wrapped.getSpringBean();
      if (bean instanceof DomSpringBean) {
        final DomSpringBean domSpringBean = (DomSpringBean)bean;
        return domSpringBean.getPresentation().getIcon();
      }
      else {
        // When the bean type resolves to no class, beanClass is null and the inherited icon is
        // used.
        final PsiClass beanClass = PsiTypesUtil.getPsiClass(bean.getBeanType());
        // Only the exact qualified name matches; a subclass of DirectChannel keeps the inherited
        // icon.
        if (beanClass != null && "org.springframework.integration.channel.DirectChannel".equals(beanClass.getQualifiedName())) {
          return SpringIntegrationIcons.Diagram.Channel;
        }
      }
    }
    return super.getIcon();
  }

}
