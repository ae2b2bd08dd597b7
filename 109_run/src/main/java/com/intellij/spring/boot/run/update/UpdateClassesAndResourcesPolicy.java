/*
 * Rebuilds both the classes and the resources of the given modules so that a running Spring Boot
 * application can pick up changes. The policy registers its id and label with the superclass
 * through the constructor.
 */
package com.intellij.spring.boot.run.update;

import com.intellij.compiler.impl.CompileDriver;
import com.intellij.compiler.impl.ModuleCompileScope;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UpdateClassesAndResourcesPolicy extends SpringBootApplicationUpdatePolicy {
  private static final String ID = "UpdateClassesAndResources";
  private static final String DESCRIPTION = "Update Classes and Resources";

  public UpdateClassesAndResourcesPolicy() {
    super(ID, DESCRIPTION);
  }

  @Override
  public void runUpdate(@NotNull Project project, @NotNull Set<Module> modules, boolean onFrameDeactivation) {
    // Copies the module set into an array for the scope. The true flag also pulls in related
    // modules, which it would otherwise leave out.
    CompileScope scope = new ModuleCompileScope(project, modules.toArray(new Module[modules.size()]), true);
    // An update triggered by the IDE window losing focus is flagged as automatic on this scope,
    // and the flag is set before the build starts.
    if (onFrameDeactivation) {
      CompileDriver.setCompilationStartedAutomatically(scope);
    }
    // Starts a make over the scope; passing null means no callback runs when it finishes.
    CompilerManager.getInstance(project).make(scope, null);
  }
}
