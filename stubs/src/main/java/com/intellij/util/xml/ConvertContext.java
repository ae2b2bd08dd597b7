// Stand-in for the host: where a DOM value is being converted.
package com.intellij.util.xml;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConvertContext {
  @NotNull DomElement getInvocationElement();

  default @Nullable XmlTag getTag() {
    return getInvocationElement().getXmlTag();
  }

  default @Nullable XmlFile getFile() {
    // Always null here; IntelliJ gives the invocation element's XML file.
    return null;
  }

  default @Nullable Module getModule() {
    return getInvocationElement().getModule();
  }

  default @NotNull Project getProject() {
    return com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject();
  }
}
