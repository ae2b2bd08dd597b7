// Stand-in for the host: the DOM of a pom <dependency>.
package org.jetbrains.idea.maven.dom.model;

import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

public interface MavenDomDependency {
  @Nullable XmlTag getXmlTag();
}
