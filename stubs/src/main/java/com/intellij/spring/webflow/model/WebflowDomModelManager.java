// Stand-in for the host: the Spring Web Flow plug-in's manager of flow models (knows no flows here).
package com.intellij.spring.webflow.model;

import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;

public class WebflowDomModelManager {
  public static @NotNull WebflowDomModelManager getInstance(@NotNull Project project) {
    return project.getService(WebflowDomModelManager.class);
  }

  public boolean isWebflow(@NotNull XmlFile file) {
    return false;
  }

  public @org.jetbrains.annotations.Nullable WebflowModel getWebflowModel(@NotNull XmlFile file) {
    return null;
  }
}
