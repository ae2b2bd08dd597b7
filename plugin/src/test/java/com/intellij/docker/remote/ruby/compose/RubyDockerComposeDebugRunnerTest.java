/*
 * Tests the Docker Compose debug runner and the plain Docker debug runner. It first fetches both
 * from the program-runner extension point and checks that each refuses a configuration without a
 * Docker SDK. It then calls the static buildCommandLine directly to check how a script or a Rails
 * server is wrapped in an rdebug-ide command. Last, it checks that each script argument stays a
 * separate argument.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.remote.ruby.RubyDockerDebugRunner;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.plugins.ruby.rails.run.configuration.server.RailsServerRunConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfigurationWithScriptPath;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RubyDockerComposeDebugRunnerTest {
  /**
   * findExtensionOrFail on this point throws if the requested runner class is not registered, so
   * the first test also proves registration.
   */
  private static final ExtensionPointName<ProgramRunner> RUNNERS = ExtensionPointName.create("com.intellij.programRunner");

  @Test
  void registeredRunnersDebugOnlyRubyConfigurationsWithADockerSdk() {
    RubyDockerComposeDebugRunner compose = RUNNERS.findExtensionOrFail(RubyDockerComposeDebugRunner.class);
    RubyDockerDebugRunner docker = RUNNERS.findExtensionOrFail(RubyDockerDebugRunner.class);
    // Both ids are compared as one pair, so a single failure message shows both values.
    assertEquals(List.of("RubyDockerComposeDebugRunner", "RubyDockerDebugRunner"), List.of(compose.getRunnerId(), docker.getRunnerId()));
    // A configuration without an SDK is neither a compose nor a Docker one.
    assertFalse(compose.canRun(DefaultDebugExecutor.EXECUTOR_ID, new RailsServerRunConfiguration()));
    assertFalse(docker.canRun(DefaultDebugExecutor.EXECUTOR_ID, new RailsServerRunConfiguration()));
  }

  @Test
  void debuggerCommandWrapsTheScriptOrTheRailsServer() {
    // The base class is abstract, so an empty anonymous subclass is enough to carry a script path
    // and arguments.
    AbstractRubyRunConfigurationWithScriptPath<Object> script = new AbstractRubyRunConfigurationWithScriptPath<>() { };
    script.setScriptPath("app.rb");
    script.setScriptArgs("--verbose");
    GeneralCommandLine scriptLine = RubyDockerComposeDebugRunner.buildCommandLine(script);
    // The debugger flags come first, and "--" separates them from the script and its arguments.
    // The work directory comes out as /opt/project although the configuration never set one.
    assertEquals("rdebug-ide --port 1234 --dispatcher-port 26166 --host 0.0.0.0 -- app.rb --verbose", scriptLine.getCommandLineString());
    assertEquals("/opt/project", scriptLine.getWorkDirectory().getPath());

    RailsServerRunConfiguration rails = new RailsServerRunConfiguration();
    rails.setPort("3001");
    rails.setRailsEnvironmentType("test");
    // The port and environment set on the configuration become -p 3001 and -e test after
    // "bin/rails s", and the server is bound to 0.0.0.0.
    assertEquals("rdebug-ide --port 1234 --dispatcher-port 26166 --host 0.0.0.0 -- bin/rails s -b 0.0.0.0 -p 3001 -e test",
                 RubyDockerComposeDebugRunner.buildCommandLine(rails).getCommandLineString());

    // A configuration that has neither a script path nor a Rails server is rejected with
    // UnsupportedOperationException instead of producing a command.
    assertThrows(UnsupportedOperationException.class,
                 () -> RubyDockerComposeDebugRunner.buildCommandLine(new AbstractRubyRunConfiguration<Object>() { }));
  }

  @Test
  void eachScriptArgumentReachesTheScriptOnItsOwn() {
    AbstractRubyRunConfigurationWithScriptPath<Object> script = new AbstractRubyRunConfigurationWithScriptPath<>() { };
    script.setScriptPath("app.rb");
    script.setScriptArgs("-n 3");
    // getCommandLineList(null) yields the separate arguments. The string "-n 3" must end up as the
    // two trailing items "-n" and "3", after "app.rb".
    List<String> line = RubyDockerComposeDebugRunner.buildCommandLine(script).getCommandLineList(null);
    assertEquals(List.of("app.rb", "-n", "3"), line.subList(line.size() - 3, line.size()));
  }
}
