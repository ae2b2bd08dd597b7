// Stand-in for the host: an imported module.
package com.intellij.openapi.externalSystem.model.project;

import java.io.File;
import java.util.List;

public interface ModuleData {
  String getCompileOutputPath(ExternalSystemSourceType type);

  List<File> getArtifacts();
}
