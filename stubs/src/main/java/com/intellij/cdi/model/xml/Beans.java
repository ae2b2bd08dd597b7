// Stand-in for the host: the CDI plug-in's DOM of the beans.xml root.
package com.intellij.cdi.model.xml;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface Beans extends DomElement {
  @NotNull GenericAttributeValue<BeanDiscoveryMode> getBeanDiscoveryMode();

  @NotNull List<Scan> getScans();

  @NotNull List<Alternatives> getAlternativeses();
}
