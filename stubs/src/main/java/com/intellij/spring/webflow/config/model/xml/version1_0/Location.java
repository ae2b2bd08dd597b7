// Stand-in for the host: the Spring Web Flow plug-in's DOM of a <location> of a 1.0 registry.
package com.intellij.spring.webflow.config.model.xml.version1_0;

import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

public interface Location extends DomElement {
  @NotNull GenericAttributeValue<PsiFileSystemItem> getPath();
}
