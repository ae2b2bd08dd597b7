/*
 * Runs Ruby commands on the host of a remote SDK and maps local paths to remote ones for it.
 * createAndSetupCmdLine extends the caller's path mappings with defaults and quotes known inline
 * scripts before the base class builds the command line. createProcessHandler and
 * createConsoleProcessHandler then open a remote process over a session obtained with cached SDK
 * credentials, and wrap it in the matching handler. No local environment is passed to the remote
 * process, and findAvailableRemotePorts asks the remote interpreter for free ports.
 */
package org.jetbrains.plugins.ruby.remote;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.remote.PathMappingProvider;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.SdkSessionManager;
import com.jetbrains.plugins.remotesdk.transport.JschProcess;
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.RModuleUtil;
import org.jetbrains.plugins.ruby.ruby.run.AbstractRunner;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;

public class RemoteRunner extends AbstractRunner {
  public static final String RUBY_PREFIX = "ruby";
  private static final Logger LOG = Logger.getInstance(RemoteRunner.class);
  /**
   * The %d becomes the port count. The first map opens every server on port 0, so the OS assigns a
   * free port to each, and all are open before the second map reads each port and closes it. This
   * keeps the ports distinct: for a count of 3, stdout has three port numbers, one per line.
   */
  private static final String FIND_AVAILABLE_PORTS_SCRIPT =
    "require 'socket'; puts (1..%d).map{|i| TCPServer.open('127.0.0.1', 0)}.map{|server| port = server.addr[1]; server.close; port}";

  @NotNull protected final RubyRemoteSdkAdditionalData myData;
  @Nullable protected final Project myProject;
  /**
   * Null until the first getSdkCredentials call fills it. After that it is reused for every
   * process this runner opens.
   */
  private volatile RemoteSdkCredentials mySdkCredentials;

  @NotNull
  public static RemoteRunner getRunner(@NotNull RubyRemoteSdkAdditionalData data, @Nullable Module module) {
    return new RemoteRunner(data, module);
  }

  protected RemoteRunner(@NotNull RubyRemoteSdkAdditionalData data, @Nullable Module module) {
    super(module);
    myData = data;
    // May be null. In that case addDefaultMappings skips the project-level mapping sources.
    myProject = RModuleUtil.getInstance().getProject(module);
  }

  @NotNull
  private JschProcess createProcess(@NotNull RubyCommandLine commandLine, boolean allocatePty) throws ExecutionException,
                                                                                                      InterruptedException {
    // The session is checked or opened for the project and the credentials. The sudo prompt flag
    // comes from the command line itself.
    return RemoteSdkUtil.createRemoteProcess(SdkSessionManager.checkConnectionAndGetSession(myProject, getSdkCredentials()),
                                             commandLine, allocatePty, commandLine.isAskForSudo(), true);
  }

  @NotNull
  @Override
  public RubyCommandLine createAndSetupCmdLine(@Nullable String workingDir,
                                               @Nullable Map<String, String> userDefinedEnvs,
                                               boolean passParentEnvs,
                                               @NotNull String executablePath,
                                               @Nullable Sdk sdk,
                                               @NotNull PathMappingSettings pathMappings,
                                               boolean askForSudo,
                                               @NotNull String... arguments) {
    // Works on a copy, so the caller's mappings stay unchanged; the arguments are quoted by
    // patchArgs before the base class sees them.
    pathMappings = addDefaultMappings(pathMappings);
    return super.createAndSetupCmdLine(workingDir, userDefinedEnvs, passParentEnvs, executablePath, sdk, pathMappings, askForSudo, patchArgs(arguments));
  }

  @NotNull
  public Map<? extends String, ? extends String> getParentEnv() {
    // An empty map, so no local environment variables reach the remote host.
    return Collections.emptyMap();
  }

  @Override
  protected void passParentEnv(boolean passParentEnvs, @NotNull GeneralCommandLine cmdLine) {
    // True selects CONSOLE and false selects NONE.
    cmdLine.withParentEnvironmentType(passParentEnvs
                                      ? GeneralCommandLine.ParentEnvironmentType.CONSOLE
                                      : GeneralCommandLine.ParentEnvironmentType.NONE);
  }

  /**
   * Wraps the known inline ruby script arguments (`$stdout.sync=true;$stderr.sync=true;load($0=ARGV.shift)`
   * and its `at_exit` variant) in single quotes; all other arguments are passed unchanged.
   */
  @NotNull
  protected String[] patchArgs(@NotNull String... arguments) {
    // Lists.transform yields a lazy view; toStringArray reads it once into a new array, so each
    // argument is mapped at that point.
    return ArrayUtil.toStringArray(
      Lists.transform(
        Arrays.asList(arguments),
        new Function<String, String>() {
          @Override
          public String apply(String arg) {
            // Single quotes keep a POSIX shell from expanding `$stdout` or splitting the script at
            // `;`. Only exact matches are quoted: for example "-e" or a file path passes through
            // as it is.
            if ("$stdout.sync=true;$stderr.sync=true;load($0=ARGV.shift)".equals(arg)) {
              return "'$stdout.sync=true;$stderr.sync=true;load($0=ARGV.shift)'";
            }
            if ("at_exit{sleep(1)};$stdout.sync=true;$stderr.sync=true;load($0=ARGV.shift)".equals(arg)) {
              return "'at_exit{sleep(1)};$stdout.sync=true;$stderr.sync=true;load($0=ARGV.shift)'";
            }
            return arg;
          }
        }
      )
    );
  }

  @NotNull
  protected String toSystemDependentName(@NotNull String path, @NotNull PathMappingSettings pathMappings) {
    // Paths are resolved through the mappings to their remote form rather than converted for the
    // local OS.
    return pathMappings.convertToRemote(path);
  }

  @NotNull
  protected int[] findAvailableRemotePorts(@NotNull int[] localPorts) throws ExecutionException {
    // The interpreter path comes from the SDK data, and the script runs through `-e`.
    ProcessOutput output = runInPath(null, myData.getInterpreterPath(), "-e", String.format(FIND_AVAILABLE_PORTS_SCRIPT,
                                                                                            localPorts.length));
    // A non-zero exit code aborts, with the remote stderr in the message.
    if (output.getExitCode() != 0) {
      throw new RuntimeException("unable to find available remote ports: " + output.getStderr());
    }
    List<Integer> remotePorts = Lists.newArrayList();
    for (String line : output.getStdoutLines()) {
      // One port per stdout line. A non-numeric line makes parseInt throw a NumberFormatException.
      remotePorts.add(Integer.parseInt(line.trim()));
    }
    // A count mismatch is only reported through the logger; the array below is sized from the
    // lines actually parsed.
    LOG.assertTrue(remotePorts.size() == localPorts.length, "Unexpected output: " + output.getStdout());
    int[] ports = new int[remotePorts.size()];
    for (int i = 0; i < remotePorts.size(); i++) {
      ports[i] = remotePorts.get(i);
    }
    return ports;
  }

  @NotNull
  @Override
  public ProcessHandler createProcessHandler(@NotNull RubyCommandLine commandLine, @Nullable String runnerId, boolean allocatePty)
    throws ExecutionException {
    try {
      // An InterruptedException while the credentials or the session are obtained is rethrown as
      // an ExecutionException.
      return new RubyRemoteProcessHandler(createProcess(commandLine, allocatePty), commandLine.getCommandLineString());
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }

  @NotNull
  public ProcessHandler createConsoleProcessHandler(@NotNull RubyCommandLine commandLine, boolean allocatePty) throws ExecutionException {
    try {
      // Same flow as createProcessHandler, but wrapped in the console handler.
      return new RubyConsoleRemoteProcessHandler(createProcess(commandLine, allocatePty), commandLine.getCommandLineString());
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }

  @Override
  @NotNull
  public PathMappingSettings addDefaultMappings(@Nullable PathMappingSettings pathMappings) {
    // A new settings object, so the additions below never touch the argument; null gives an empty
    // start.
    PathMappingSettings newMappingSettings = cloneMappings(pathMappings);
    // Project-scoped sources are consulted only while the project exists and is not disposed.
    if (myProject != null && !myProject.isDisposed()) {
      final RemoteMappingsManager.Mappings userDefinedMappings =
        RemoteMappingsManager.getInstance(myProject).getForServer(RUBY_PREFIX, myData.getSdkId());
      if (userDefinedMappings != null) {
        newMappingSettings.addAll(userDefinedMappings.getSettings());
      }

      // Each registered provider adds its mappings for this project and SDK data.
      for (PathMappingProvider mappingProvider : PathMappingProvider.EP_NAME.getExtensions()) {
        final PathMappingSettings settings = mappingProvider.getPathMappingSettings(myProject, myData);
        newMappingSettings.addAll(settings);
      }
    }
    // Order of entries: the caller's, the user's, the providers', then the helper mappings and the
    // SDK's own mappings, which are added even without a project.
    newMappingSettings.addAll(RubySshRemoteTransfer.getHelpersMappings(myData));
    newMappingSettings.addAll(myData.getPathMappings());
    return newMappingSettings;
  }

  @NotNull
  private RemoteSdkCredentials getSdkCredentials() throws InterruptedException, ExecutionException {
    // Fetched once and cached in the volatile field for later calls.
    if (mySdkCredentials == null) {
      mySdkCredentials = myData.getRemoteSdkCredentials(false);
    }
    return mySdkCredentials;
  }

  @NotNull
  private static PathMappingSettings cloneMappings(@Nullable PathMappingSettings mappingSettings) {
    // Entries are added one by one into a fresh object, which is what lets callers extend the
    // result freely.
    PathMappingSettings newMappingSettings = new PathMappingSettings();
    if (mappingSettings != null) {
      for (PathMappingSettings.PathMapping mapping : mappingSettings.getPathMappings()) {
        newMappingSettings.add(mapping);
      }
    }
    return newMappingSettings;
  }
}
