// Stand-in for the host: the Spring Boot plug-in's editor of a Boot run configuration.
package com.intellij.spring.boot.run.editor;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class SpringBootApplicationRunConfigurationEditor<T> extends SettingsEditor<T> {
  public SpringBootApplicationRunConfigurationEditor(@NotNull Project project) {
  }
}
