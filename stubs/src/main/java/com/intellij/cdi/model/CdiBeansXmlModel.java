// Stand-in for the host: the CDI plug-in's model of a module's beans.xml files.
package com.intellij.cdi.model;

import com.intellij.cdi.model.xml.Beans;
import com.intellij.util.xml.DomFileElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface CdiBeansXmlModel {
  @NotNull List<DomFileElement<Beans>> getRoots();
}
