/*
 * Defines the Spring Boot run configuration type, with its id, display name, description and icon,
 * and one factory that creates its configurations.
 */
package com.intellij.spring.boot.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import icons.SpringBootRunIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The run configuration type of Spring Boot applications; its factory creates {@link SpringBootApplicationRunConfiguration}.
 */
public class SpringBootApplicationConfigurationType extends ConfigurationTypeBase {
  public SpringBootApplicationConfigurationType() {
    // The first argument is the type's id; the others are its display name, its description and
    // its icon.
    super("SpringBootApplicationConfigurationType", "Spring Boot", "Spring Boot application", SpringBootRunIcons.SpringBoot);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        // Template configurations are created with an empty name and belong to the given project.
        return new SpringBootApplicationRunConfiguration(project, this, "");
      }
    });
  }
}
