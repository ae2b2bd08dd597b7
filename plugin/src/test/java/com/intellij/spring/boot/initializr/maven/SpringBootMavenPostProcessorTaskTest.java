package com.intellij.spring.boot.initializr.maven;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class SpringBootMavenPostProcessorTaskTest {
  @Test
  void performUsesOnlyTheModuleGivenAtConstruction() {
    Module module = new Module() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return null;
      }
    };
    SpringBootMavenPostProcessorTask task = new SpringBootMavenPostProcessorTask(module);
    // project, embedders, console and indicator are not used: the task runs without them
    assertDoesNotThrow(() -> task.perform(null, null, null, null));
  }
}
