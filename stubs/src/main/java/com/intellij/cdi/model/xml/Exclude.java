// Stand-in for the host: the CDI plug-in's DOM of a beans.xml exclude filter.
package com.intellij.cdi.model.xml;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

public interface Exclude extends DomElement {
  @NotNull GenericAttributeValue<String> getName();
}
