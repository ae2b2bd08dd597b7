/*
 * Checks the order of calls two update policies make when they run an update on a module. A
 * hand-built project resolves services through the plugin registry at project level, where fake
 * compiler-manager and hot-swap services append to a shared log. The resources policy must turn
 * off hot swap before the make, while the classes-and-resources policy only makes.
 */
package com.intellij.spring.boot.run.update;

import com.intellij.compiler.impl.ModuleCompileScope;
import com.intellij.debugger.ui.HotSwapUI;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompileStatusNotification;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringBootUpdatePoliciesTest {
  @Test
  void resourcesPolicyBuildsTheModulesWithoutHotswapAndTheClassesPolicyKeepsHotswap() {
    List<String> log = new ArrayList<>();
    Project project = new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        // Lookups go to the registry, so the fakes registered below are what the policies receive.
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, CompilerManager.class, new CompilerManager() {
      @Override
      public void make(@NotNull CompileScope scope, CompileStatusNotification callback) {
        log.add("make " + ((ModuleCompileScope)scope).getAffectedModules()[0].getName());
      }
    });
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, HotSwapUI.class, new HotSwapUI() {
      @Override
      public void dontPerformHotswapAfterThisCompilation() {
        log.add("no hotswap");
      }
    });
    Module app = new Module() {
      @Override
      public @NotNull String getName() {
        return "app";
      }

      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return null;
      }
    };

    SpringBootApplicationUpdatePolicy.findPolicy("UpdateResources").runUpdate(project, Set.of(app), true);
    // Hot swap is switched off before the build is started, so the log lists it first.
    assertEquals(List.of("no hotswap", "make app"), log);

    // Clearing the log keeps the second policy's calls apart from the first.
    log.clear();
    SpringBootApplicationUpdatePolicy.findPolicy("UpdateClassesAndResources").runUpdate(project, Set.of(app), true);
    assertEquals(List.of("make app"), log);
  }
}
