// Stand-in for the host: the CDI plug-in's manager of beans.xml models (finds none here).
package com.intellij.cdi.model;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class CdiBeansXmlDomModelManager {
  public static @NotNull CdiBeansXmlDomModelManager getInstance(@NotNull Project project) {
    return project.getService(CdiBeansXmlDomModelManager.class);
  }

  public @NotNull List<CdiBeansXmlModel> getAllModels(@NotNull Module module) {
    return Collections.emptyList();
  }
}
