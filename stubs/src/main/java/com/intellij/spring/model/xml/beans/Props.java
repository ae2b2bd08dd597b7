// Stand-in for the host: the <props> of a Spring property.
package com.intellij.spring.model.xml.beans;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface Props {
  @NotNull List<Prop> getProps();
}
