// Stand-in for the host: the base of run configurations: name, project, factory, stored settings.
package com.intellij.execution.configurations;

import com.intellij.execution.Executor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RunConfigurationBase<T> implements RunConfiguration, Cloneable {
  private final Project myProject;
  private final ConfigurationFactory myFactory;
  private String myName;

  protected RunConfigurationBase(@NotNull Project project, @Nullable ConfigurationFactory factory, @Nullable String name) {
    myProject = project;
    myFactory = factory;
    myName = name;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  public @Nullable ConfigurationFactory getFactory() {
    return myFactory;
  }

  @Override
  public @Nullable ConfigurationType getType() {
    return myFactory == null ? null : myFactory.getType();
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public @Nullable String suggestedName() {
    return null;
  }

  /** Names the configuration with the name it suggests for itself. */
  public void setGeneratedName() {
    setName(suggestedName());
  }

  public abstract @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  public void checkConfiguration() throws RuntimeConfigurationException {
  }

  public abstract @Nullable RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment)
    throws com.intellij.execution.ExecutionException;

  /**
   * Reading and writing stored settings do nothing in this stub, while the host's base class reads
   * and writes the configuration's options, so a subclass here stores no state unless it overrides
   * them.
   */
  public void readExternal(Element element) throws InvalidDataException {
  }

  public void writeExternal(Element element) throws WriteExternalException {
  }

  public void createAdditionalTabComponents(AdditionalTabComponentManager manager, ProcessHandler startedProcess) {
  }

  @Override
  public RunConfiguration clone() {
    try {
      return (RunConfiguration)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
