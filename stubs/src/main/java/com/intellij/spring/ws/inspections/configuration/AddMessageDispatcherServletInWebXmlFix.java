// Stand-in for the host: the Spring Web Services plug-in's fix that declares a MessageDispatcherServlet in web.xml.
package com.intellij.spring.ws.inspections.configuration;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.javaee.model.xml.web.WebApp;
import org.jetbrains.annotations.NotNull;

public class AddMessageDispatcherServletInWebXmlFix implements LocalQuickFix {
  private final String myServletName;

  public AddMessageDispatcherServletInWebXmlFix(@NotNull WebApp webApp, @NotNull String servletName) {
    myServletName = servletName;
  }

  public @NotNull String getServletName() {
    return myServletName;
  }
}
