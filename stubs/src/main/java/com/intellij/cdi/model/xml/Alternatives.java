// Stand-in for the host: the CDI plug-in's DOM of beans.xml alternatives.
package com.intellij.cdi.model.xml;

import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface Alternatives extends DomElement {
  @NotNull List<AlternativeClass> getClasses();

  @NotNull List<StereotypeClass> getStereotypes();
}
