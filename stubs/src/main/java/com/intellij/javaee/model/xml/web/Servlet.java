// Stand-in for the host: a <servlet> of web.xml.
package com.intellij.javaee.model.xml.web;

import com.intellij.javaee.model.xml.ParamValue;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public interface Servlet extends DomElement {
  @NotNull GenericDomValue<String> getServletName();

  default @NotNull List<ParamValue> getInitParams() {
    return Collections.emptyList();
  }
}
