// Stand-in for the host: the Spring Web Services plug-in's fix that adds an embedded HTTP server transport.
package com.intellij.spring.ws.inspections.configuration;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;

public class AddEmbeddedHttpTransportSupportFix implements LocalQuickFix {
  public AddEmbeddedHttpTransportSupportFix(@NotNull XmlFile file) {
  }
}
