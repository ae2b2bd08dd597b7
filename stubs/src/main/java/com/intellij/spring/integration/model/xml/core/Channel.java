// Stand-in for the host: a Spring Integration channel declared in XML.
package com.intellij.spring.integration.model.xml.core;

import com.intellij.psi.PsiType;
import com.intellij.spring.model.xml.DomSpringBean;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface Channel extends DomSpringBean {
  @NotNull GenericAttributeValue<List<PsiType>> getDatatype();
}
