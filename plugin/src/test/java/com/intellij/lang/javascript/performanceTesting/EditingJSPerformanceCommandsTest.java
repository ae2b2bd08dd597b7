/*
 * Checks that the JavaScript performance-command provider registers its two command prefixes in
 * order, and that the Flow resolution command rejects its promise with a fixed message when no
 * Flow executable is configured. The test finds the provider among the registered command
 * providers and collects the prefixes it returns. It then builds the Flow command through its
 * factory and runs it against a playback context that only supplies the default project.
 */
package com.intellij.lang.javascript.performanceTesting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.util.Pair;
import com.jetbrains.performancePlugin.CommandProvider;
import com.jetbrains.performancePlugin.CreateCommand;
import org.jetbrains.concurrency.Promise;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class EditingJSPerformanceCommandsTest {
  @Test
  void flowResolutionCommandIsJoinedAndFailsWithoutTheFlowExecutable() {
    // The test is skipped rather than failed when FLOW_JS_EXECUTABLE is set, because the rejection
    // it checks only happens when that variable is absent.
    assumeTrue(System.getenv("FLOW_JS_EXECUTABLE") == null);
    Project project = ProjectManager.getInstance().getDefaultProject();
    CommandProvider provider = CommandProvider.EP_NAME.getExtensionList().stream()
      .filter(p -> p instanceof JSPerformanceCommands).findFirst().orElseThrow();

    List<String> prefixes = new ArrayList<>();
    CreateCommand flow = null;
    // The prefixes are collected in the order the provider returns them, so the list comparison
    // below also checks their order. If the Flow prefix is missing, flow stays null and the create
    // call fails.
    for (Pair<String, CreateCommand> pair : provider.getCommands(project)) {
      prefixes.add(pair.first);
      if (pair.first.equals(JSResolveReferencesUsingFlowCommand.PREFIX)) flow = pair.second;
    }
    assertEquals(List.of("%jsResolveReferences", "%jsResolveReferencesUsingFlow"), prefixes);

    JSResolveReferencesUsingFlowCommand command =
      assertInstanceOf(JSResolveReferencesUsingFlowCommand.class, flow.create("%jsResolveReferencesUsingFlow", 1));
    Promise<Object> result = command._execute(new PlaybackContext() {
      @Override
      public Project getProject() {
        return project;
      }

      @Override
      public void message(String text, int line) {
      }
    });
    // The state is read right after _execute returns, so the command must reject before returning.
    // The message assertion relies on the handler already having stored the error.
    AtomicReference<Throwable> error = new AtomicReference<>();
    result.onError(error::set);
    assertEquals(Promise.State.REJECTED, result.getState());
    assertEquals("$FLOW_JS_EXECUTABLE is not specified", error.get().getMessage());
  }
}
