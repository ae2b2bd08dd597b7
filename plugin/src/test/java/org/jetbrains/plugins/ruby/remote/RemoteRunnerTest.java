/*
 * Tests how Ruby commands are prepared for a remote interpreter. It covers building the command
 * line, merging path mappings, quoting arguments and finding free remote ports. Runner overrides
 * runInPath, so the port finder sees canned process output instead of running anything remote, and
 * it records what would have been run. The tests expect local-to-remote mappings from both the
 * caller and the SDK data, and a RuntimeException carrying the error output when the remote
 * one-liner fails.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.module.Module;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Ruby processes on a remote interpreter: the remote command line, its path mappings, and the free-port finder. */
class RemoteRunnerTest {
  /**
   * This inline script contains ';', '$' and parentheses, so it is the argument the runner is
   * expected to wrap in single quotes.
   */
  private static final String SYNC_SCRIPT = "$stdout.sync=true;$stderr.sync=true;load($0=ARGV.shift)";

  /** The remote side answers with the given output. */
  private static class Runner extends RemoteRunner {
    private final ProcessOutput myOutput;
    /**
     * Holds the executable and then the arguments, in order, for every runInPath call.
     */
    final List<String> ran = new ArrayList<>();

    Runner(RubyRemoteSdkAdditionalData data, ProcessOutput output) {
      super(data, null);
      myOutput = output;
    }

    @Override
    protected @NotNull ProcessOutput runInPath(@Nullable String workingDir, @NotNull String executablePath, @NotNull String... arguments) {
      ran.add(executablePath);
      ran.addAll(List.of(arguments));
      return myOutput;
    }
  }

  @Test
  void theCommandLineRunsOnTheRemotePathsWithQuotedInlineScripts() {
    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/bin/ruby");
    data.addPathMapping("/home/me/shop", "/srv/shop");
    // A null module, so only the SDK's own mapping and the caller's mappings apply.
    RemoteRunner runner = RemoteRunner.getRunner(data, null);

    PathMappingSettings given = new PathMappingSettings();
    given.addMapping("/home/me/lib", "/opt/lib");
    RubyCommandLine commandLine = runner.createAndSetupCmdLine("/home/me/shop", Map.of("RAILS_ENV", "test"), false, "/usr/bin/ruby",
                                                               null, given, true, "-e", SYNC_SCRIPT, "/home/me/shop/bin/rails");
    // Only the inline script is quoted; the executable, "-e" and the script path appear exactly as
    // given.
    assertEquals("/usr/bin/ruby -e '" + SYNC_SCRIPT + "' /home/me/shop/bin/rails", commandLine.getCommandLineString());
    // NONE means the command line does not inherit the local IDE environment.
    assertEquals(GeneralCommandLine.ParentEnvironmentType.NONE, commandLine.getParentEnvironmentType());
    assertTrue(commandLine.isAskForSudo());
    // Building the command line must not add mappings to the caller's settings object, which still
    // holds its single entry.
    assertTrue(given.getPathMappings().size() == 1, "the caller's mappings stay as they were");

    // The result combines the caller's mapping with the SDK's: "/home/me/lib/a.rb" becomes
    // "/opt/lib/a.rb" and the shop path becomes "/srv/shop/...".
    PathMappingSettings mappings = runner.addDefaultMappings(given);
    assertEquals("/opt/lib/a.rb", mappings.convertToRemote("/home/me/lib/a.rb"));
    assertEquals("/srv/shop/app/models/user.rb", mappings.convertToRemote("/home/me/shop/app/models/user.rb"));
    // A plain word passes through unchanged, while the script with shell-special characters comes
    // back single-quoted.
    assertEquals(List.of("plain", "'" + SYNC_SCRIPT + "'"), List.of(runner.patchArgs("plain", SYNC_SCRIPT)));
  }

  @Test
  void aModuleOfAProjectAlsoGetsTheMappingsOfTheProvidersJoinedAtTheHostsPoint() {
    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/bin/ruby");
    data.addPathMapping("/home/me/shop", "/srv/shop");
    // A module whose services are all null, so no extra mapping providers contribute anything.
    Module module = new Module() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return null;
      }
    };
    // Passing null still yields the SDK's own mapping, so "/home/me/shop/Gemfile" becomes
    // "/srv/shop/Gemfile".
    PathMappingSettings mappings = RemoteRunner.getRunner(data, module).addDefaultMappings(null);
    assertEquals("/srv/shop/Gemfile", mappings.convertToRemote("/home/me/shop/Gemfile"));
  }

  @Test
  void freeRemotePortsComeFromTheRubyOneLiner() throws ExecutionException {
    // The output "40001\n 40002\n" splits into two lines, and the stray space is dropped before
    // parsing, giving [40001, 40002] for two requested ports.
    Runner runner = new Runner(RubyRemoteSdkAdditionalData.create("/usr/bin/ruby"), new ProcessOutput("40001\n 40002\n", "", 0));
    assertArrayEquals(new int[]{40001, 40002}, runner.findAvailableRemotePorts(new int[]{3000, 3001}));
    assertEquals("/usr/bin/ruby", runner.ran.get(0));
    assertEquals("-e", runner.ran.get(1));
    // Two ports requested means the one-liner opens servers over (1..2); the check covers only the
    // start of the script.
    assertTrue(runner.ran.get(2).startsWith("require 'socket'; puts (1..2).map{|i| TCPServer.open('127.0.0.1', 0)}"), runner.ran.get(2));

    // Exit code 1 with "no socket" on stderr: the thrown message is expected to end with that
    // stderr text.
    Runner failing = new Runner(RubyRemoteSdkAdditionalData.create("/usr/bin/ruby"), new ProcessOutput("", "no socket", 1));
    RuntimeException e = assertThrows(RuntimeException.class, () -> failing.findAvailableRemotePorts(new int[]{3000}));
    assertTrue(e.getMessage().endsWith("no socket"), e.getMessage());
  }
}
