/*
 * Checks the Spring Boot Maven importer registered as a MavenImporter extension. It applies when a
 * project's plugin set contains spring-boot-maven-plugin and not for other plugins. process adds a
 * SpringBootMavenPostProcessorTask to the post-task list. The test then runs that task with null
 * for every argument, and it must finish without an exception.
 */
package com.intellij.spring.boot.initializr.maven;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.importing.MavenImporter;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsProcessorTask;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SpringBootMavenImporterTest {
  @Test
  void aBootMavenModuleGetsTheRunConfigurationTaskQueued() throws Exception {
    MavenImporter importer = MavenImporter.EXTENSION_POINT_NAME.findExtensionOrFail(SpringBootMavenImporter.class);
    // MavenProject is built from a set of plugin coordinates in groupId:artifactId form.
    assertTrue(importer.isApplicable(new MavenProject(Set.of("org.springframework.boot:spring-boot-maven-plugin"))));
    assertFalse(importer.isApplicable(new MavenProject(Set.of("org.apache.maven.plugins:maven-jar-plugin"))));

    List<MavenProjectsProcessorTask> postTasks = new ArrayList<>();
    Module module = new Module() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return null;
      }
    };
    // The task is queued even for a project with no plugins and a module whose service lookups
    // return null.
    importer.process(module, new MavenProject(Set.of()), postTasks);
    assertInstanceOf(SpringBootMavenPostProcessorTask.class, postTasks.get(0));
    postTasks.get(0).perform(null, null, null, null);
  }
}
