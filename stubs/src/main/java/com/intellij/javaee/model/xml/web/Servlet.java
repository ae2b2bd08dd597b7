// Stand-in for the host: a <servlet> of web.xml.
package com.intellij.javaee.model.xml.web;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;

public interface Servlet extends DomElement {
  @NotNull GenericDomValue<String> getServletName();
}
