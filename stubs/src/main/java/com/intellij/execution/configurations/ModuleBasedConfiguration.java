// Stand-in for the host: a run configuration that runs in a module.
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class ModuleBasedConfiguration<ConfigurationModule extends RunConfigurationModule> extends RunConfigurationBase {
  private final ConfigurationModule myModule;

  public ModuleBasedConfiguration(String name, @NotNull ConfigurationModule configurationModule, @Nullable ConfigurationFactory factory) {
    super(configurationModule.getProject(), factory, name);
    myModule = configurationModule;
  }

  public @NotNull ConfigurationModule getConfigurationModule() {
    return myModule;
  }

  public abstract Collection<Module> getValidModules();

  public void setModule(@Nullable Module module) {
    myModule.setModule(module);
  }

  public void restoreOriginalModule(@Nullable Module originalModule) {
    if (originalModule == null) return;
    if (getValidModules().contains(originalModule)) myModule.setModule(originalModule);
  }
}
