// Stand-in for the host: the Spring model of one XML configuration file.
package com.intellij.spring.contexts.model;

import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.model.xml.beans.Beans;
import com.intellij.util.xml.DomFileElement;
import org.jetbrains.annotations.Nullable;

public interface LocalXmlModel extends LocalModel<XmlFile> {
  @Nullable DomFileElement<Beans> getRoot();
}
