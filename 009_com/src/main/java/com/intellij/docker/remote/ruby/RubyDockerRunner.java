/*
 * Runs Ruby command lines inside Docker containers. createCommandLine stores the SDK and the path
 * mappings on the command line as user data, which the static getters read back later. Both
 * process-creation methods build connection data from the SDK data and its Docker credentials,
 * clean the environment, and then start either a plain process or a console. When
 * RubyDockerVolumeUtil reports the proprietary debugger-in-Docker mode, the path mappings and gem
 * root URLs are extended to point at a local gems cache under /opt/.rubymine_gems; otherwise the
 * inputs are returned unchanged.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.remote.impl.RubyRemoteRunner;
import org.jetbrains.plugins.ruby.remote.impl.RubyRemoteSdkConfigurator;
import org.jetbrains.plugins.ruby.ruby.run.PortForwarding;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;
import org.jetbrains.plugins.ruby.ruby.run.context.RubyRunnerExecutionContext;
import org.jetbrains.plugins.ruby.utils.VirtualFileUtil;

public class RubyDockerRunner extends RubyRemoteRunner {
  private static final Logger LOG = Logger.getInstance(RubyDockerRunner.class);
  /**
   * Keys for the user data that createCommandLine attaches and the static getters read.
   */
  private static final Key<PathMappingSettings> PATH_MAPPING_SETTINGS_KEY = Key.create("PATH_MAPPING_SETTINGS_KEY");
  private static final Key<Sdk> RUBY_DOCKER_SDK_KEY = Key.create("RUBY_DOCKER_SDK_KEY");

  protected RubyDockerRunner(@NotNull RubyRemoteSdkAdditionalData data, @Nullable Module module) {
    super(data, module);
  }

  @Override
  protected @NotNull ProcessHandler createProcessHandlerInner(@NotNull RubyCommandLine commandLine,
                                                              @Nullable String sessionId) throws ExecutionException {
    DockerCredentialsHolder credentialsHolder = DockerProcessUtil.getDockerCredentialsHolder(myData);
    // Connection data is rebuilt on every start, so credential changes take effect on the next
    // run.
    RubyDockerProcessConnectionData connectionData = new RubyDockerProcessConnectionData(myData, credentialsHolder);

    // Must run before the start call, because the same commandLine object, with its environment,
    // is handed to it.
    fixEnvironmentVariables(commandLine);

    return RubyDockerProcessUtil.startDockerProcess(myModule, connectionData, commandLine, myData.getPathMappings());
  }

  @Override
  protected @NotNull ProcessHandler createConsoleProcessHandlerInner(@NotNull RubyCommandLine commandLine) throws ExecutionException {
    DockerCredentialsHolder credentialsHolder = DockerProcessUtil.getDockerCredentialsHolder(myData);
    RubyDockerProcessConnectionData connectionData = new RubyDockerProcessConnectionData(myData, credentialsHolder);

    fixEnvironmentVariables(commandLine);

    RubyDockerConsoleProcessHandler commandHandler = RubyDockerProcessUtil.startDockerConsole(myModule,
                                                                                              connectionData,
                                                                                              commandLine,
                                                                                              myData.getPathMappings());
    return commandHandler;
  }

  @Override
  public @NotNull RubyCommandLine createCommandLine(@NotNull RubyRunnerExecutionContext executionContext) {
    RubyCommandLine commandLine = super.createCommandLine(executionContext);
    // Stored as user data so code that only holds the command line can recover the SDK through
    // getCommandLineSdk.
    commandLine.putUserData(RUBY_DOCKER_SDK_KEY, executionContext.getRubySdk());
    commandLine.putUserData(PATH_MAPPING_SETTINGS_KEY, executionContext.getPathMappings());
    return commandLine;
  }

  @Override
  public @NotNull Pair<PortForwarding, PortForwarding> getDebuggerForwardings() {
    // Pairs a remote-to-local forwarding of port 1234 with a local-to-remote forwarding of the
    // dispatcher port taken from RubyDockerDebugRunner.
    return Pair.create(
      PortForwarding.remoteToLocal("localhost", 1234, 1234),
      PortForwarding.localToRemote("localhost", RubyDockerDebugRunner.DEFAULT_DISPATCHER_PORT.first, RubyDockerDebugRunner.DEFAULT_DISPATCHER_PORT.second)
    );
  }

  protected static void fixEnvironmentVariables(@NotNull RubyCommandLine commandLine) {
    Map<String, String> environmentVariables = commandLine.getEnvironment();
    // Edits the map returned by getEnvironment in place, so the command line itself loses its PATH
    // entry.
    environmentVariables.remove("PATH");

    DockerProcessUtil.removeIncorrectVariables(environmentVariables);
  }

  public static @Nullable PathMappingSettings getCommandLinePathMapping(@Nullable RubyCommandLine commandLine) {
    // Returns null for a null command line, or for one that createCommandLine did not set up.
    return (commandLine != null) ? commandLine.getUserData(PATH_MAPPING_SETTINGS_KEY) : null;
  }

  public static @Nullable Sdk getCommandLineSdk(@Nullable RubyCommandLine commandLine) {
    return (commandLine != null) ? commandLine.getUserData(RUBY_DOCKER_SDK_KEY) : null;
  }

  @Override
  public @Nullable PathMappingSettings customizePathMappings(@Nullable PathMappingSettings originalSettings) {
    // Null is passed through, and so are the settings whenever the debugger mode is off.
    if (originalSettings == null) return originalSettings;
    if (!RubyDockerVolumeUtil.isUsingProprietaryDebaseDebuggerInDocker()) return originalSettings;

    LOG.debug("Before adding custom mappings: ", originalSettings);
    // Mappings are added to a copy, so the caller's settings object is not changed.
    PathMappingSettings customizedSettings = new PathMappingSettings();
    customizedSettings.addAll(originalSettings);

    String cacheDirectory = RubyRemoteSdkAdditionalData.getLocalGemsRootPath(getSdkAdditionalData());
    for (String subdir : RubyRemoteSdkConfigurator.GEM_MAPPING_SUBDIRS) {
      String remotePath = FileUtil.toSystemIndependentName(FileUtil.join("/opt/.rubymine_gems", subdir));
      // The remote path is appended to the cache directory. For example, a cache of /cache with
      // subdir gems gives /cache/opt/.rubymine_gems/gems, which is then converted to the
      // platform's separators.
      String rubyMineGemPath = FileUtil.toSystemDependentName(cacheDirectory + remotePath);
      customizedSettings.addMappingCheckUnique(rubyMineGemPath, remotePath);
    }

    LOG.debug("After custom mappings added: ", customizedSettings);

    return customizedSettings;
  }

  @Override
  public @Nullable List<String> customizeGemsRootUrls(@Nullable List<String> originalGemsRootUrls) {
    // A null list stays null, and the list is returned unchanged unless the debugger mode is on.
    if (originalGemsRootUrls == null) return null;
    if (!RubyDockerVolumeUtil.isUsingProprietaryDebaseDebuggerInDocker()) return originalGemsRootUrls;

    LOG.debug("Before adding custom gem root urls: ", originalGemsRootUrls);
    String cacheDirectory = RubyRemoteSdkAdditionalData.getLocalGemsRootPath(getSdkAdditionalData());
    String remotePath = FileUtil.toSystemIndependentName(FileUtil.join("/opt/.rubymine_gems", "gems"));
    // Built the same way as each mapping path in customizePathMappings, but only for the gems
    // subdirectory.
    String rubyMineGemPath = FileUtil.toSystemDependentName(cacheDirectory + remotePath);

    // Appends one local URL for the cached gems directory after all the original roots.
    List<String> customGemsRootUrl =
      ContainerUtil.concat(originalGemsRootUrls,
                           Collections.singletonList(VirtualFileUtil.constructLocalUrl(rubyMineGemPath)));
    LOG.debug("After custom gem root urls added: ", customGemsRootUrl);

    return customGemsRootUrl;
  }
}
