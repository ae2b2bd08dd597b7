package com.intellij.spring.contexts.model;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LocalAnnotationModelTest {
  @Test
  void profilesReachTheModelAndDisablingInnerClassesIsANoOpByDefault() {
    class Model extends LocalAnnotationModel {
      Set<String> profiles = Set.of();

      @Override
      public void setActiveProfiles(@NotNull Set<String> profiles) {
        this.profiles = profiles;
      }
    }
    Model model = new Model();
    model.setActiveProfiles(Set.of("dev"));
    model.disableEvaluatingInnerConfigurationClasses();
    assertEquals(Set.of("dev"), model.profiles);
  }
}
