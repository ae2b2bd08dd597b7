// Stand-in for the host: imports modules of an external build system.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.util.Key;

public abstract class AbstractModuleDataService {
  public static final Key<ModuleData> MODULE_DATA_KEY = Key.create("MODULE_DATA_KEY");
}
