// Stand-in for the host: the Spring Web Flow plug-in's model of one flow file.
package com.intellij.spring.webflow.model;

import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.webflow.model.xml.Flow;
import org.jetbrains.annotations.NotNull;

public interface WebflowModel {
  @NotNull XmlFile getFlowFile();

  @NotNull Flow getFlow();
}
