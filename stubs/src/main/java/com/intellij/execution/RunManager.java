// Stand-in for the host: the run configurations of a project (none here).
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

public class RunManager {
  private static final RunManager INSTANCE = new RunManager();

  /** The access the host gives Java callers of its Kotlin companion: RunManager.Companion.getInstance(project). */
  public static final Companion Companion = new Companion();

  public static final class Companion {
    public RunManager getInstance(Project project) {
      return RunManager.getInstance(project);
    }
  }

  public static RunManager getInstance(Project project) {
    return INSTANCE;
  }

  public List<RunConfiguration> getConfigurationsList(ConfigurationType type) {
    return Collections.emptyList();
  }

  /** The template of a factory's configurations: a fresh one each call here. */
  public RunnerAndConfigurationSettings getConfigurationTemplate(com.intellij.execution.configurations.ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createTemplateConfiguration(null);
    return () -> configuration;
  }
}
