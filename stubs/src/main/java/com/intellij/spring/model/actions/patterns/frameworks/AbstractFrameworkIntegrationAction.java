// Stand-in for the host: an action that adds a framework's libraries and templates to a Spring configuration.
package com.intellij.spring.model.actions.patterns.frameworks;

import com.intellij.openapi.module.Module;
import com.intellij.spring.model.actions.patterns.frameworks.ui.LibrariesInfo;
import com.intellij.spring.model.actions.patterns.frameworks.ui.TemplateInfo;

import java.util.List;

public abstract class AbstractFrameworkIntegrationAction {
  public abstract String getDescription();

  public abstract LibrariesInfo getLibrariesInfo(Module module);

  public abstract List<TemplateInfo> getTemplateInfos(Module module);
}
