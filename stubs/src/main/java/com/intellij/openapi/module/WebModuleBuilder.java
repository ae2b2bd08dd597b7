// Stand-in for the host: builds a web module from the wizard's name and content root (headless: no module is made).
package com.intellij.openapi.module;

import com.intellij.ide.util.projectWizard.ModuleBuilder;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public class WebModuleBuilder extends ModuleBuilder {
  private String myName;
  private String myContentEntryPath;

  public @Nullable String getName() {
    return myName;
  }

  public void setName(@Nullable String name) {
    myName = name;
  }

  public @Nullable String getContentEntryPath() {
    return myContentEntryPath;
  }

  public void setContentEntryPath(@Nullable String path) {
    myContentEntryPath = path;
  }

  public @NotNull List<Module> commit(@NotNull Project project) {
    return Collections.emptyList();
  }
}
