/*
 * Creates a run configuration for a single module as a Maven post-processing task, keeping only
 * the module given at construction and ignoring the project, embedders manager, console and
 * progress indicator it is handed.
 */
package com.intellij.spring.boot.initializr.maven;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.spring.boot.initializr.SpringInitializrRunConfigUtil;

import org.jetbrains.idea.maven.project.MavenConsole;
import org.jetbrains.idea.maven.project.MavenEmbeddersManager;
import org.jetbrains.idea.maven.project.MavenProjectsProcessorTask;
import org.jetbrains.idea.maven.utils.MavenProcessCanceledException;
import org.jetbrains.idea.maven.utils.MavenProgressIndicator;

/**
 * {@link MavenProjectsProcessorTask} implementation that creates a run configuration after importing a Maven module
 * corresponding to a project downloaded from Spring Initializr.
 */
class SpringBootMavenPostProcessorTask implements MavenProjectsProcessorTask {
  /**
   * Set once by the constructor; it is the only input the task uses.
   */
  private final Module myModule;

  SpringBootMavenPostProcessorTask(Module module) {
    myModule = module;
  }

  @Override
  public void perform(
    Project project,
    MavenEmbeddersManager embeddersManager,
    MavenConsole console,
    MavenProgressIndicator indicator
  ) throws MavenProcessCanceledException {
    // A new helper is built on every perform call, so each run calls createRunConfig for the same
    // module.
    SpringInitializrRunConfigUtil runConfigUtil = new SpringInitializrRunConfigUtil(myModule);
    runConfigUtil.createRunConfig();
  }
}
