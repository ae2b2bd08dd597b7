// Stand-in for the host: describes a framework's libraries and configuration templates.
package com.intellij.spring.model.actions.patterns.frameworks;

import com.intellij.openapi.module.Module;
import com.intellij.spring.model.actions.patterns.frameworks.ui.LibrariesInfo;
import com.intellij.spring.model.actions.patterns.frameworks.ui.TemplateInfo;

import java.util.List;

public interface FrameworkSupportProvider {
  String getDescription();

  LibrariesInfo getLibrariesInfo(Module module);

  List<TemplateInfo> getTemplateInfos(Module module);
}
