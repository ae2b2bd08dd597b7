// Stand-in for the host: a Spring bean declared in XML.
package com.intellij.spring.model.xml;

import com.intellij.spring.model.CommonSpringBean;
import com.intellij.util.xml.DomElement;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

public interface DomSpringBean extends CommonSpringBean, DomElement {
  @Override
  default @Nullable XmlTag getXmlTag() {
    return null;
  }

  @Override
  default @Nullable com.intellij.openapi.module.Module getModule() {
    return null;
  }

  @Override
  default boolean isValid() {
    return true;
  }
}
