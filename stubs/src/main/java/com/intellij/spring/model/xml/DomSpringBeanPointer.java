// Stand-in for the host: a pointer to a Spring bean declared in XML.
package com.intellij.spring.model.xml;

import com.intellij.spring.model.SpringBeanPointer;
import org.jetbrains.annotations.NotNull;

public interface DomSpringBeanPointer extends SpringBeanPointer<DomSpringBean> {
  @Override
  @NotNull DomSpringBean getSpringBean();
}
