// Stand-in for the host: the Spring Web Services plug-in's fix that adds a mail transport.
package com.intellij.spring.ws.inspections.configuration;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;

public class AddEmailTransportSupportFix implements LocalQuickFix {
  public AddEmailTransportSupportFix(@NotNull XmlFile file) {
  }
}
