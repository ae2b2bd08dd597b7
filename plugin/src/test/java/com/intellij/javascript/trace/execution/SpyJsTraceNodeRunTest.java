/*
 * Builds a trace run configuration from its registered type and checks how its settings become the
 * Node.js command line and the tracer's config. The configuration helper takes the first factory
 * of the registered TraceNodeConfigurationType and makes its template on the default project. Each
 * test sets a full TraceNodeRunConfigurationSettings, then calls checkConfiguration,
 * createCommandLine, getConfigJson or getConfigFile on it. The order asserted is Node options,
 * then the spy script, then the tracer's own options, then the app's arguments split on spaces.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SpyJsTraceNodeRunTest {
  private static TraceNodeConfiguration configuration() {
    // Looks the type up among the registered configuration types and fails the test if none is
    // found.
    ConfigurationType type = ExtensionPointName.<ConfigurationType>create("com.intellij.configurationType")
      .findExtensionOrFail(TraceNodeConfigurationType.class);
    return (TraceNodeConfiguration)type.getConfigurationFactories()[0]
      .createTemplateConfiguration(ProjectManager.getInstance().getDefaultProject());
  }

  @Test
  void theTracedAppRunsUnderTheSpyScriptWithNodeOptionsFirstAndAppOptionsLast(@TempDir Path dir) throws Exception {
    // The traced app must exist as a file; the second test shows that a directory is refused.
    File app = Files.writeString(dir.resolve("app.js"), "console.log(1)").toFile();
    TraceNodeConfiguration configuration = configuration();
    // From the assertions below: 4000 becomes the tracer's server port, "--inspect" the Node
    // options, app's path the traced app and "--port 80" the app's arguments.
    configuration.setTraceSettings(new TraceNodeRunConfigurationSettings(4000, "", null, NodeJsInterpreterRef.create("/usr/bin/node"),
                                                                         "--inspect", dir.toString(), app.getPath(), "--port 80",
                                                                         Map.of(), true));
    configuration.checkConfiguration();
    GeneralCommandLine commandLine = configuration.createCommandLine();
    assertEquals("/usr/bin/node", commandLine.getExePath());
    List<String> parameters = commandLine.getParametersList().getList();
    assertEquals("--inspect", parameters.get(0));
    // The spy script path depends on where the plugin sits, so only its file name is checked.
    assertTrue(parameters.get(1).endsWith("spyNode.js"));
    // The app path goes in as an absolute path, and "--port 80" is split into two parameters.
    assertEquals(List.of("--spyJsServerPort=4000", "--spyJsTracedApp=" + app.getAbsolutePath(), "--spyJsChildProc=false", "--port", "80"),
                 parameters.subList(2, parameters.size()));
    // An empty config path in the settings gives an empty path in the tracer's config JSON.
    assertEquals("", configuration.getConfigJson().getString("path"));
  }

  @Test
  void anAppPathThatIsNoFileIsRefused(@TempDir Path dir) {
    TraceNodeConfiguration configuration = configuration();
    // The working directory is passed also as the app path, so the app is not a file.
    configuration.setTraceSettings(new TraceNodeRunConfigurationSettings(4000, "", null, NodeJsInterpreterRef.create("/usr/bin/node"),
                                                                         "", dir.toString(), dir.toString(), "", Map.of(), true));
    assertThrows(RuntimeConfigurationError.class, configuration::checkConfiguration);
  }

  @Test
  void newSettingsGiveTheirOwnConfigFile(@TempDir Path dir) throws Exception {
    TraceNodeConfiguration configuration = configuration();
    // Each pass sets new settings with a different config file, so a config file kept from the
    // first pass would fail the second.
    for (String name : new String[]{"a.conf.js", "b.conf.js"}) {
      File config = Files.writeString(dir.resolve(name), "").toFile();
      configuration.setTraceSettings(new TraceNodeRunConfigurationSettings(4000, config.getPath(), null, NodeJsInterpreterRef.create("/usr/bin/node"),
                                                                           "", dir.toString(), "", "", Map.of(), true));
      assertEquals(name, configuration.getConfigFile().getName());
    }
  }
}
