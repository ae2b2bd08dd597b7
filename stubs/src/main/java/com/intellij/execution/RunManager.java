// Stand-in for the host: the run configurations of a project, kept in memory (one run manager per project).
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class RunManager {
  private static final Map<Project, RunManager> ourInstances = Collections.synchronizedMap(new HashMap<>());
  private final Project myProject;
  private final List<RunnerAndConfigurationSettings> mySettings = new CopyOnWriteArrayList<>();

  /** The access the host gives Java callers of its Kotlin companion: RunManager.Companion.getInstance(project). */
  public static final Companion Companion = new Companion();

  public static final class Companion {
    public RunManager getInstance(Project project) {
      return RunManager.getInstance(project);
    }
  }

  private RunManager(Project project) {
    myProject = project;
  }

  public static RunManager getInstance(Project project) {
    return ourInstances.computeIfAbsent(project, RunManager::new);
  }

  public List<RunConfiguration> getConfigurationsList(ConfigurationType type) {
    return getConfigurationSettingsList(type).stream().map(RunnerAndConfigurationSettings::getConfiguration).collect(Collectors.toList());
  }

  /** The added configurations of the type, in the order they were added. */
  public List<RunnerAndConfigurationSettings> getConfigurationSettingsList(ConfigurationType type) {
    return mySettings.stream().filter(settings -> settings.getConfiguration().getType() == type).collect(Collectors.toList());
  }

  /** A new configuration of the factory, of that name, for this project; not added. */
  public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createTemplateConfiguration(myProject);
    return new RunnerAndConfigurationSettings() {
      @Override
      public RunConfiguration getConfiguration() {
        return configuration;
      }

      @Override
      public String getName() {
        return name;
      }
    };
  }

  /** Keeps the configuration and tells the project's run manager listeners. */
  public void addConfiguration(RunnerAndConfigurationSettings settings) {
    mySettings.add(settings);
    myProject.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationAdded(settings);
  }

  /** The template of a factory's configurations: a fresh one each call here. */
  public RunnerAndConfigurationSettings getConfigurationTemplate(com.intellij.execution.configurations.ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createTemplateConfiguration(null);
    return () -> configuration;
  }
}
