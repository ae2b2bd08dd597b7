/*
 * Maven import hook for modules that use the Spring Boot Maven plugin. The importer base decides
 * which projects apply from the plugin coordinates given here.
 */
package com.intellij.spring.boot.initializr.maven;

import com.intellij.openapi.module.Module;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.importing.MavenImporter;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsProcessorTask;

/**
 * Queues {@link SpringBootMavenPostProcessorTask} for each imported Maven module built with the Spring Boot Maven plug-in.
 */
public class SpringBootMavenImporter extends MavenImporter {
  public SpringBootMavenImporter() {
    // Plugin group id and artifact id that select the Maven projects this importer handles.
    super("org.springframework.boot", "spring-boot-maven-plugin");
  }

  @Override
  public void process(@NotNull Module module, @NotNull MavenProject mavenProject, @NotNull List<MavenProjectsProcessorTask> postTasks) {
    // Only queues a post-processing task for the module; the actual work runs later, inside that
    // task.
    postTasks.add(new SpringBootMavenPostProcessorTask(module));
  }
}
