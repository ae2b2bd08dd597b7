// Stand-in for the host: the Spring Web Services plug-in's fix that adds a JMS transport.
package com.intellij.spring.ws.inspections.configuration;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;

public class AddJmsTransportSupportFix implements LocalQuickFix {
  public AddJmsTransportSupportFix(@NotNull XmlFile file) {
  }
}
