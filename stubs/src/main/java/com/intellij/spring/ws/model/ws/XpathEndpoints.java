// Stand-in for the host: the <xpath-endpoints> bean of the Spring Web Services XML schema.
package com.intellij.spring.ws.model.ws;

import com.intellij.spring.model.xml.DomSpringBean;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface XpathEndpoints extends DomSpringBean {
  @NotNull List<Namespace> getNamespaces();
}
