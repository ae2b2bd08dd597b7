/*
 * Refreshes only the resources of the given modules and tells the debugger not to hot-swap classes
 * after this build. Each step works on the same scope in a fixed order: build a module scope,
 * narrow it to resources, turn off hot-swap for the coming compilation, mark it automatic if
 * needed, then make it.
 */
package com.intellij.spring.boot.run.update;

import com.intellij.compiler.impl.CompileDriver;
import com.intellij.compiler.impl.CompileScopeUtil;
import com.intellij.compiler.impl.ModuleCompileScope;
import com.intellij.debugger.ui.HotSwapUI;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class UpdateResourcesPolicy extends SpringBootApplicationUpdatePolicy {
  private static final String ID = "UpdateResources";
  private static final String DESCRIPTION = "Update Resources";

  public UpdateResourcesPolicy() {
    super(ID, DESCRIPTION);
  }

  @Override
  public void runUpdate(@NotNull Project project, @NotNull Set<Module> modules, boolean onFrameDeactivation) {
    CompileScope scope = new ModuleCompileScope(project, modules.toArray(new Module[modules.size()]), true);
    // Limits the external build to resource processing for the named modules. The names come from
    // the same set used to build the scope, so the two agree.
    CompileScopeUtil.setResourcesScopeForExternalBuild(scope, modules.stream().map(Module::getName).collect(Collectors.toList()));
    // This has to happen before the make call so that the compilation it starts is the one that
    // skips hot-swap.
    HotSwapUI.getInstance(project).dontPerformHotswapAfterThisCompilation();
    if (onFrameDeactivation) {
      CompileDriver.setCompilationStartedAutomatically(scope);
    }
    // Runs the narrowed make with no completion callback.
    CompilerManager.getInstance(project).make(scope, null);
  }
}
