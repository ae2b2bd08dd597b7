/*
 * Runs a Spring Boot run configuration through the host's execution events and checks that leaving
 * the IDE frame rebuilds its module while the app runs. A fake compiler manager records the name
 * of each module it is asked to make, so the list shows every build. Start and termination events
 * are published on the project's execution topic in order. A Debug start makes the next frame
 * deactivation build "app", a Profile start adds nothing, and once the Debug process is
 * terminating a further deactivation builds nothing.
 */
package com.intellij.spring.boot.run.lifecycle;

import com.intellij.compiler.impl.ModuleCompileScope;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.FrameStateManager;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.idea.Main;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompileStatusNotification;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration;
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringBootCompileManagerTest {
  @Test
  void leavingTheFrameMakesTheModuleOfARunningBootAppUntilItStops(@TempDir Path dir) {
    Project project = ProjectManager.getInstance().openProject(dir);
    List<String> made = new ArrayList<>();
    // Registered before Main.start; each make call appends the name of the first affected module,
    // so repeated builds show up as repeated entries.
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, CompilerManager.class, new CompilerManager() {
      @Override
      public void make(@NotNull CompileScope scope, CompileStatusNotification callback) {
        made.add(((ModuleCompileScope)scope).getAffectedModules()[0].getName());
      }
    });
    Main.start(PluginDescriptorRegistry.getInstance(), new PrintStream(OutputStream.nullOutputStream()), project);

    SpringBootApplicationRunConfiguration configuration = new SpringBootApplicationRunConfiguration(project, null, "App");
    configuration.setModule(new Module() {
      @Override
      public @NotNull String getName() {
        return "app";
      }

      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return null;
      }
    });
    // The frame-deactivation policy "UpdateClassesAndResources" is what turns a deactivation into
    // a make of the configuration's module.
    configuration.setFrameDeactivationUpdatePolicy(SpringBootApplicationUpdatePolicy.findPolicy("UpdateClassesAndResources"));
    ExecutionEnvironment env = new ExecutionEnvironment(() -> configuration);
    ProcessHandler running = new ProcessHandler() {
      @Override
      public OutputStream getProcessInput() {
        return null;
      }
    };
    // Events sent through this synchronous publisher reach the listeners before the next line
    // runs, so the assertions see their effect at once.
    ExecutionListener executions = project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC);
    executions.processStarted("Debug", env, running);
    FrameStateManager.getInstance().frameDeactivated();
    assertEquals(List.of("app"), made);

    // an executor the host does not know is skipped; a stopping app is no longer updated
    executions.processStarted("Profile", env, new ProcessHandler() {
      @Override
      public OutputStream getProcessInput() {
        return null;
      }
    });
    // After the Debug process reports terminating, the same deactivation must not build again, so
    // the list stays at one entry.
    executions.processTerminating("Debug", env, running);
    FrameStateManager.getInstance().frameDeactivated();
    assertEquals(List.of("app"), made);
  }
}
