// Stand-in for the host: a dependency of a module on another module.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;

public interface ModuleOrderEntry extends ExportableOrderEntry {
  Module getModule();

  String getModuleName();
}
