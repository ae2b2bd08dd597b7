// Stand-in for the host: the CDI plug-in's DOM of a beans.xml scan element.
package com.intellij.cdi.model.xml;

import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface Scan extends DomElement {
  @NotNull List<Exclude> getExcludes();
}
