// Stand-in for the host: the Gherkin plug-in's index of step definitions (none here).
package org.jetbrains.plugins.cucumber.steps;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class CucumberStepsIndex {
  private static final CucumberStepsIndex INSTANCE = new CucumberStepsIndex();

  public static CucumberStepsIndex getInstance(Project project) {
    return INSTANCE;
  }

  public @NotNull List<AbstractStepDefinition> findStepDefinitionsByPattern(@NotNull String pattern, @NotNull Module module) {
    return new ArrayList<>();
  }
}
