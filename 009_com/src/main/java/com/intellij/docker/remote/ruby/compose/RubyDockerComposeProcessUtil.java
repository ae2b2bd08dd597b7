/*
 * Starts Ruby commands inside Docker Compose services and prepares the containers, volumes and
 * helper files those commands need. Both public start methods go through createDockerCommandLine,
 * which takes a RubyDockerComposeExecutionData (either attached to the command line or built by
 * buildExecutionData) and fills it with the shell-wrapped, path-mapped command, working directory,
 * environment and ports. The chosen RubyDockerComposeCommandType then turns that data into a
 * docker command line, and a MyProcessHandlerBuilder wraps it in a process handler.
 * checkDockerEnvironmentAndHelpers brings the compose environment up when its service container is
 * missing and copies helper scripts into /opt; in debug mode it may first take the environment
 * down. A separate long-lived container, named from the connection id, exists so SDK commands can
 * be run with docker exec.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgentContainer;
import com.intellij.docker.agent.cli.model.DockerExecCommandCliBuilder;
import com.intellij.docker.agent.compose.beans.DockerComposePort;
import com.intellij.docker.agent.compose.cli.DockerComposeDownCliBuilder;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.compose.cli.DockerComposeCliUtil;
import com.intellij.docker.compose.service.DockerComposeServiceClient;
import com.intellij.docker.compose.service.commands.AbstractServiceCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmd;
import com.intellij.docker.remote.DockerComposeContainerUtil;
import com.intellij.docker.remote.DockerComposeCredentialsCase;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.ruby.RubyDockerBundle;
import com.intellij.docker.remote.ruby.RubyDockerDebugRunner;
import com.intellij.docker.remote.ruby.RubyDockerProcessUtil;
import com.intellij.docker.remote.ruby.RubyDockerRunner;
import com.intellij.docker.remote.ruby.RubyDockerUtil;
import com.intellij.docker.remote.ruby.RubyDockerVolumeUtil;
import com.intellij.docker.remote.ruby.run.RubyDockerComposeCommandType;
import com.intellij.docker.remote.ruby.run.RubyDockerRunConfigurationExtension;
import com.intellij.docker.remote.ruby.run.RubyDockerRunConfigurationSettings;
import com.intellij.docker.remote.ruby.settings.RubyDockerSettings;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remoteRunRuntime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import com.intellij.docker.remoteRunRuntime.WrappedInternalServerErrorException;
import com.intellij.docker.utils.DockerCliUtilsKt;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteProcessUtil;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.AbstractPathMapper;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.console.RubyConsoleProcessHandler;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.remote.impl.RubySshRemoteTransfer;
import org.jetbrains.plugins.ruby.ruby.RModuleUtil;
import org.jetbrains.plugins.ruby.ruby.run.PortForwarding;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RubyCommandLineData;
import org.jetbrains.plugins.ruby.ruby.run.configuration.debugger.RubyDebugIdeGemHelper;
import org.jetbrains.plugins.ruby.utils.RubyUIUtil;

/**
 * Bunch of utilities methods to prepare, start, and check Docker containers with Docker compose environments for Ruby.
 */
public final class RubyDockerComposeProcessUtil {

  private static final Logger LOG = Logger.getInstance(RubyDockerComposeProcessUtil.class);

  /**
   * Container directory that receives the helpers archive; helper presence is checked at OPT_PATH
   * + "/.rubymine_helpers/rb".
   */
  private static final String OPT_PATH = "/opt";

  /**
   * Built with the local File.separator because it is only used on the host, inside a temporary
   * directory; the in-container check in isHelpersDirectoryExists spells the path with forward
   * slashes instead.
   */
  private static final String RUBYMINE_HELPERS_RELATIVE_PATH = ".rubymine_helpers" + File.separator + "rb";

  /**
   * Prefix of the SDK container name, which is followed by the connection id, so each connection
   * data id maps to its own container; for example, id abc gives RUBYMINE_SDK_CONTAINER_abc.
   */
  private static final String RUBYMINE_SDK_CONTAINER = "RUBYMINE_SDK_CONTAINER_";

  /**
   * A command that never exits, so the detached SDK container stays running and later docker exec
   * calls have a target.
   */
  private static final String[] PERPETUAL_COMMAND = new String[]{"tail", "-f", "/dev/null"};

  /**
   * Callers may attach ready-made execution data to a RubyCommandLine under this key;
   * createDockerCommandLine uses that data instead of building new data.
   */
  public static final Key<RubyDockerComposeExecutionData> DOCKER_COMPOSE_EXECUTION_DATA_KEY =
    new Key<>("DockerComposeExecutionDataKey");

  /**
   * Console variant: noPty is false, the command type is ignored, and the started process is
   * wrapped in a RubyConsoleProcessHandler that receives the original Ruby command string and its
   * blocking-read flag. Unlike startDockerComposeProcess, it does not store the RubyCommandLine on
   * the handler.
   */
  @NotNull
  public static ProcessHandler startDockerComposeConsole(@NotNull RubyCommandLine commandLine,
                                                         @NotNull AbstractPathMapper pathMapper) throws RemoteSdkException {
    MyProcessHandlerBuilder processHandlerBuilder = new MyProcessHandlerBuilder() {
      @Override
      public @NotNull KillableColoredProcessHandler build(@NotNull GeneralCommandLine dockerCommandLine,
                                                          @NotNull RubyDockerComposeCommandType type) throws ExecutionException {
        // createProcess starts the docker process here; the console handler only wraps the process
        // that is already running.
        return new RubyConsoleProcessHandler(dockerCommandLine.createProcess(), commandLine.getCommandLineString(),
                                             commandLine.isWithBlockingRead());
      }
    };
    return createDockerCommandLine(commandLine, pathMapper, false, processHandlerBuilder);
  }

  /**
   * Runs a Ruby command in the compose service. A pseudo-terminal is suppressed unless the command
   * line asks for one. The EXEC command type gets its own handler class, and every other type gets
   * a plain KillableColoredProcessHandler, whose constructor starts the process from the command
   * line.
   */
  @NotNull
  public static ProcessHandler startDockerComposeProcess(@NotNull RubyCommandLine commandLine,
                                                         @NotNull AbstractPathMapper pathMapper) throws RemoteSdkException {
    MyProcessHandlerBuilder processHandlerBuilder = new MyProcessHandlerBuilder() {
      @Override
      public @NotNull KillableColoredProcessHandler build(@NotNull GeneralCommandLine dockerCommandLine,
                                                          @NotNull RubyDockerComposeCommandType type) throws ExecutionException {
        return type == RubyDockerComposeCommandType.EXEC
               ? new RubyDockerComposeExecProcessHandler(dockerCommandLine)
               : new KillableColoredProcessHandler(dockerCommandLine);
      }
    };
    try {
      KillableColoredProcessHandler processHandler =
        createDockerCommandLine(commandLine, pathMapper, !commandLine.isAllocatePty(), processHandlerBuilder);

      // Keeps the originating RubyCommandLine on the handler, so code that only holds the handler
      // can read it back through COMMAND_LINE_KEY.
      processHandler.putUserData(RubyCommandLineData.COMMAND_LINE_KEY, commandLine);

      return processHandler;
    }
    catch (ExecutionException e) {
      // Logs the failure and rethrows it as a RemoteSdkException with the same message and cause,
      // matching the method's declared exception.
      LOG.warn(e);
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  /**
   * Fills the execution data from the Ruby command line and hands it to
   * buildDockerCommandLineAndRun. Every failure reaches the caller as a RemoteSdkException. Docker
   * server errors and runtime errors are converted by DockerUtil; anything else is logged and
   * wrapped.
   */
  @NotNull
  private static KillableColoredProcessHandler createDockerCommandLine(@NotNull RubyCommandLine commandLine,
                                                                       @NotNull AbstractPathMapper pathMapper,
                                                                       boolean noPty,
                                                                       @NotNull MyProcessHandlerBuilder processHandlerBuilder)
    throws RemoteSdkException {
    try {
      // The runner must be a RubyDockerComposeRunner. Any other runner makes this cast fail, and
      // the Throwable branch below turns that failure into a RemoteSdkException.
      RubyDockerComposeRunner runner = (RubyDockerComposeRunner)commandLine.getRunner();
      RubyDockerComposeExecutionData dockerComposeExecutionData = commandLine.getUserData(DOCKER_COMPOSE_EXECUTION_DATA_KEY);
      // With no prepared data, the data is built with a null run configuration. buildExecutionData
      // then uses the global INTERNAL_COMMANDS_MODE and always adds the -T option.
      if (dockerComposeExecutionData == null) {
        dockerComposeExecutionData = buildExecutionData(commandLine, null, runner.getModule(),
                                                        runner.getSdkAdditionalData());
      }
      // A path mapping attached to the command line takes priority over the mapper passed in, for
      // both the working directory and the command arguments below.
      PathMappingSettings pathMappingSettings = RubyDockerRunner.getCommandLinePathMapping(commandLine);
      if (pathMappingSettings != null) {
        pathMapper = pathMappingSettings;
      }
      RubyCommandLineData rubyCommandLineData = commandLine.getUserData(RubyCommandLine.COMMAND_LINE_DATA_KEY);
      List<DockerComposePort> dockerComposePorts = getPorts(rubyCommandLineData);
      List<String> commandList = commandLine.getCommandLineList(commandLine.getExePath());
      File workDir = commandLine.getWorkDirectory();
      // Converted to remote file-system style before mapping; with no working directory, the
      // remote working dir stays null and no working dir is set from it.
      String workDirPath = (workDir != null ? RemoteProcessUtil.toRemoteFileSystemStyle(workDir.getPath()) : null);
      String remoteWorkDirPath = (workDirPath != null ? pathMapper.convertToRemote(workDirPath) : null);

      String beforeTask = commandLine.getUserData(RubyDockerRunConfigurationExtension.BEFORE_TASK_KEY);
      // The before task is placed in front of the command in the same list, so it is also
      // path-mapped and wrapped with sh in the next steps.
      if (beforeTask != null) patchCommandListWithBeforeTask(commandList, beforeTask);

      // Each argument that the mapper recognizes as a local path is rewritten to its container
      // path, and the result is then wrapped for sh.
      String[] command = RemoteProcessUtil.buildRemoteCommand(pathMapper, commandList);
      String[] shCommand = RubyCommandLine.patchWithSh(command);

      // These calls change the data object itself, so when it came from
      // DOCKER_COMPOSE_EXECUTION_DATA_KEY the shared instance now holds this command, working
      // directory, environment and ports.
      dockerComposeExecutionData
        .withCommand(shCommand)
        .withWorkingDir(remoteWorkDirPath)
        .withNoPty(noPty)
        .withEnvironment(commandLine.getEnvironment())
        .withPorts(dockerComposePorts);

      return buildDockerCommandLineAndRun(dockerComposeExecutionData, processHandlerBuilder);
    }
    catch (WrappedInternalServerErrorException e) {
      // Internal server errors and ServerRuntimeException each have their own DockerUtil
      // conversion, which keeps their details in the thrown exception.
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (ServerRuntimeException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
    catch (Throwable e) {
      // Any other failure, including a wrong runner type or an IOException, is logged and wrapped
      // with its message.
      LOG.warn(e);
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  /**
   * A new RemoteDockerRuntime is created from the connection account for every call. The command
   * type decides what docker command line is built, for example an exec or a compose run, and the
   * builder both starts the process and wraps it.
   */
  @NotNull
  private static KillableColoredProcessHandler buildDockerCommandLineAndRun(@NotNull RubyDockerComposeExecutionData cmdData,
                                                                            @NotNull MyProcessHandlerBuilder processHandlerBuilder)
    throws ExecutionException, ServerRuntimeException, IOException {
    RemoteDockerRuntime dockerRuntime = RemoteDockerRuntime.create(cmdData.getConnectionData().getAccount(), cmdData.getProject());
    RubyDockerComposeCommandType rubyDockerComposeCommandType = cmdData.getCommandType();
    DockerComposeServiceClient serviceClient = DockerComposeServiceClient.getInstance(dockerRuntime);
    GeneralCommandLine commandLine = rubyDockerComposeCommandType.buildCommandLine(cmdData, dockerRuntime, serviceClient);

    // The full docker command is logged only while the registry flag ruby.docker.verbose.logging
    // is on.
    if (Registry.is("ruby.docker.verbose.logging")) {
      LOG.info(String.format("[DOCKER]: %s", commandLine.getCommandLineString()));
    }

    return processHandlerBuilder.build(commandLine, rubyDockerComposeCommandType);
  }

  /**
   * Converts each port forwarding stored on the command data into a compose port, keeping the
   * local port first and the remote port second and passing null as the first argument. Null data
   * or no stored forwardings give an empty list. The returned list is mutable, which addDebugPorts
   * relies on.
   */
  @NotNull
  public static List<DockerComposePort> getPorts(@Nullable RubyCommandLineData rubyCommandLineData) {
    Collection<PortForwarding> portForwardings =
      rubyCommandLineData != null ? rubyCommandLineData.getUserData(RubyCommandLineData.PORT_FORWARDING_KEY) : null;
    List<DockerComposePort> dockerComposePorts = new ArrayList<>();
    if (portForwardings != null) {
      for (PortForwarding portForwarding : portForwardings) {
        DockerComposePort dockerComposePort = new DockerComposePort(null, portForwarding.getLocalPort(), portForwarding.getRemotePort());
        dockerComposePorts.add(dockerComposePort);
      }
    }
    return dockerComposePorts;
  }

  /**
   * Inserts the before task's words at the start of the list, followed by "&&". For example,
   * "bundle install" and [ruby, app.rb] give [bundle, install, &&, ruby, app.rb]. The task is
   * split on single spaces, so two spaces in a row produce an empty element.
   */
  private static void patchCommandListWithBeforeTask(@NotNull List<String> commandList, @NotNull String beforeTask) {
    String[] beforeTaskElements = beforeTask.split(" ");
    for (int i = 0; i < beforeTaskElements.length; i++) {
      commandList.add(i, beforeTaskElements[i]);
    }
    commandList.add(beforeTaskElements.length, "&&");
  }

  /**
   * Builds volume bindings that mount project roots into the container. A null project gives null,
   * and a null mapper gives the default settings. Each module content root, or the project base
   * path when there is no module, becomes one binding from its mapped container path to the local
   * path, with the flag set to false. Roots the mapper cannot replace are skipped, so the result
   * may hold no bindings.
   */
  @Contract("null, _, _-> null")
  public static @Nullable DockerContainerSettings getContainerSettings(@Nullable Project project,
                                                                       @Nullable Module module,
                                                                       @Nullable AbstractPathMapper pathMapper) {
    if (project == null) return null;
    if (pathMapper == null) return DockerContainerSettings.defaultSettings(project);

    Set<String> rootPaths;
    if (module != null) {
      // Collected into a set, so a repeated content root path yields a single binding.
      rootPaths = Arrays.stream(ModuleRootManager.getInstance(module).getContentRoots()).map(p -> p.getPath()).collect(Collectors.toSet());
    }
    else {
      rootPaths = Collections.singleton(project.getBasePath());
    }

    DockerContainerSettings result = new DockerContainerSettings();

    for (String rootPath : rootPaths) {
      if (rootPath != null && pathMapper.canReplaceLocal(rootPath)) {
        String rootPathInContainer = pathMapper.convertToRemote(rootPath);
        DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl(rootPathInContainer, rootPath, false);
        result.getVolumeBindings().add(binding);
      }
    }
    return result;
  }

  /**
   * Makes sure the SDK container exists and is running, then returns a docker exec command for it
   * that carries the data's command and environment, but not its working directory. Returns null
   * when the container still cannot be found after the attempt to create it.
   */
  public static @Nullable GeneralCommandLine buildCommandLineToRunInSdkContainer(@NotNull RubyDockerComposeExecutionData cmdData)
    throws ExecutionException, IOException, ServerRuntimeException {
    RubyDockerComposeProcessConnectionData connectionData = cmdData.getConnectionData();
    if (prepareRubySdkContainer(cmdData.getProject(), connectionData, cmdData.getVolumeBindings())) {
      DockerExecCommandCliBuilder dockerExecCommand = new DockerExecCommandCliBuilder()
        .withName(getSdkContainerName(connectionData))
        .withCommand(cmdData.getCommand())
        .withEnvironment(cmdData.getEnvironment());
      return DockerCliUtilsKt.buildCommandLine(dockerExecCommand);
    }
    return null;
  }

  private static @NotNull String getSdkContainerName(@NotNull RubyDockerComposeProcessConnectionData data) {
    return RUBYMINE_SDK_CONTAINER + data.getId();
  }

  /**
   * Finds the SDK container by name. If it does not exist, the compose service is run detached
   * with the never-ending command and the given volumes, and the lookup is repeated. If it exists
   * but is stopped, it is started. Returns whether a container was found. The exit code of the run
   * command is not checked; the second lookup alone decides the result.
   */
  private static boolean prepareRubySdkContainer(@Nullable Project project,
                                                 @NotNull RubyDockerComposeProcessConnectionData data,
                                                 DockerVolumeBinding @Nullable [] volumesBinding) throws ExecutionException,
                                                                                                         ServerRuntimeException,
                                                                                                         IOException {
    DockerCloudConfiguration account = data.getAccount();

    RemoteDockerRuntime dockerRuntime = RemoteDockerRuntime.create(account, project);
    RemoteDockerApplicationRuntime runtime = dockerRuntime.findContainerByNameOrId(getSdkContainerName(data));
    if (runtime == null) {
      DockerComposeServiceClient serviceClient = DockerComposeServiceClient.getInstance(dockerRuntime);
      String sdkContainerName = RubyDockerComposeProcessUtil.getSdkContainerName(data);
      // Start perpetual docker compose container to execute SDK commands (for example 'ruby -v') in the container
      GeneralCommandLine commandLine = serviceClient.runServiceCmd()
                                                    .withConfigurationPath(data.getComposeFilePaths())
                                                    .withServiceName(data.getComposeServiceName())
                                                    .withCommand(PERPETUAL_COMMAND)
                                                    .withName(sdkContainerName)
                                                    .withDetached(true)
                                                    .withVolumes(volumesBinding)
                                                    .buildCommandLine();
      commandLine.setWorkDirectory(FileUtil.getTempDirectory());
      // CapturingProcessRunner blocks until docker compose run returns; with detached mode that
      // happens once the container is started, so the following lookup can see it.
      new CapturingProcessRunner(new KillableColoredProcessHandler(commandLine)).runProcess();
      runtime = dockerRuntime.findContainerByNameOrId(sdkContainerName); // it should be created now
    }
    else if (!runtime.inspect().isRunning()) {
      // runtime is non-null on this path, so the method reports success once the stopped container
      // has been started.
      runtime.start();
    }
    return runtime != null;
  }

  /**
   * Brings the environment into a usable state in three steps: an optional teardown in debug mode,
   * bringing the environment up if its service container is missing, and copying helpers into it
   * if they are absent. Each step checks once without the lock and again while holding the
   * dockerRuntime monitor. This keeps callers that share the same runtime object from running up
   * or the copy twice. Callers holding different runtime instances are not serialized against each
   * other.
   */
  public static void checkDockerEnvironmentAndHelpers(@NotNull RubyDockerComposeExecutionData cmdData,
                                                      @NotNull RemoteDockerRuntime dockerRuntime) throws ExecutionException, IOException {
    RubyDockerComposeProcessConnectionData connectionData = cmdData.getConnectionData();
    DockerAgentContainer serviceInstance = getServiceContainer(connectionData, dockerRuntime);

    // Tearing down removes the service container, so it is looked up again; a null result then
    // triggers the up step below.
    if (serviceInstance != null && cmdData.isDebugMode()) {
      synchronized (dockerRuntime) {
        downEnvironmentOnMissingRubyMineGemsVolume(cmdData.getProject(), connectionData, dockerRuntime);
        serviceInstance = getServiceContainer(connectionData, dockerRuntime);
      }
    }

    if (serviceInstance == null) {
      synchronized (dockerRuntime) {
        serviceInstance = getServiceContainer(connectionData, dockerRuntime);
        // Checked again inside the lock because another caller may have brought the environment up
        // while this one was waiting.
        if (serviceInstance == null) {
          upTheEnvironment(cmdData, dockerRuntime);
          serviceInstance = getServiceContainer(connectionData, dockerRuntime);
          // docker compose up ended without a service container appearing; its output is not shown
          // here, so the log points to docker logs.
          if (serviceInstance == null) {
            LOG.warn("docker-compose up failed. See `docker logs` for details");
            throw new ExecutionException(RubyDockerBundle.message("dialog.message.command.docker.compose.up.failed"));
          }
        }
      }
    }

    // Builds tempDir/.rubymine_helpers/rb, copies every local helper root into it, and sends its
    // parent directory to OPT_PATH, so the container ends up with /opt/.rubymine_helpers/rb. If
    // the directory cannot be created, the failure is only logged and nothing is copied. The
    // temporary directory is deleted in every case.
    if (!isHelpersDirectoryExists(serviceInstance, dockerRuntime)) {
      synchronized (dockerRuntime) {
        if (!isHelpersDirectoryExists(serviceInstance, dockerRuntime)) {
          File tempDir = FileUtil.createTempDirectory("rubymine", null);
          try {
            File rubymineHelpers = new File(tempDir, RUBYMINE_HELPERS_RELATIVE_PATH);
            if (!rubymineHelpers.mkdirs()) {
              LOG.warn("Can't create folder: " + rubymineHelpers.getPath());
            }
            else {
              Collection<String> rubyHelperRoots = RubySshRemoteTransfer.getHelpersPaths();
              for (String rubyHelperRootPath : rubyHelperRoots) {
                FileUtil.copyDir(new File(rubyHelperRootPath), rubymineHelpers);
              }

              // The parent directory is sent rather than rb itself, so the archive keeps the
              // .rubymine_helpers/rb layout that isHelpersDirectoryExists checks.
              serviceInstance.copyArchiveToContainer(OPT_PATH, rubymineHelpers.getParent());
            }
          }
          finally {
            FileUtil.delete(tempDir);
          }
        }
      }
    }
  }

  /**
   * The environment counts as up exactly when a container for the configured service is found.
   */
  public static boolean isDockerEnvironmentUp(@NotNull RubyDockerComposeProcessConnectionData data,
                                              @NotNull RemoteDockerRuntime dockerRuntime) {
    return getServiceContainer(data, dockerRuntime) != null;
  }

  /**
   * Looks the container up by service name using the connection credentials; returns null when
   * none is found.
   */
  private static DockerAgentContainer getServiceContainer(@NotNull RubyDockerComposeProcessConnectionData data,
                                                          @NotNull RemoteDockerRuntime dockerRuntime) {
    return DockerComposeContainerUtil.findContainerByServiceName(dockerRuntime, data.getCredentials());
  }

  /**
   * Applies the container-level settings: compose files, shared volume, ports, service name and
   * volume bindings. Working directory, environment and command are left to
   * fillCommandLineParameters.
   */
  public static void fillDockerParameters(@NotNull AbstractServiceCmd<?> cmd, @NotNull RubyDockerComposeExecutionData cmdData) {
    cmd
      .withConfigurationPath(cmdData.getConnectionData().getComposeFilePaths())
      .withSharedVolume(cmdData.getSharedVolume())
      .withPorts(cmdData.getPorts())
      .withServiceName(cmdData.getConnectionData().getComposeServiceName())
      .withVolumes(cmdData.getVolumeBindings());
  }

  /**
   * Same as fillDockerParameters, plus the extra subcommand options, for example the -T that
   * buildExecutionData adds when no pseudo-terminal is wanted.
   */
  public static void fillDockerParametersAndSubcommandOptions(@NotNull AbstractServiceCmd<?> cmd,
                                                              @NotNull RubyDockerComposeExecutionData cmdData) {
    fillDockerParameters(cmd, cmdData);
    cmd.withSubcommandOptions(cmdData.getDockerCommandOptions());
  }

  /**
   * Applies the per-command fields that createDockerCommandLine writes into the data: environment,
   * working dir and the sh-wrapped command.
   */
  public static void fillCommandLineParameters(AbstractServiceCmd<?> cmd, @NotNull RubyDockerComposeExecutionData cmdData) {
    cmd
      .withEnvironment(cmdData.getEnvironment())
      .withWorkingDir(cmdData.getWorkingDir())
      .withCommand(cmdData.getCommand());
  }

  /**
   * Runs docker compose up, detached, for the data's service. The debugger ports are added first,
   * so the started container publishes them as well. The up command runs under a modal progress
   * dialog and the caller waits for it. Any ExecutionException, including those raised inside the
   * progress task, is rethrown as a RemoteSdkException.
   */
  private static void upTheEnvironment(@NotNull RubyDockerComposeExecutionData cmdData,
                                       @NotNull RemoteDockerRuntime dockerRuntime) throws RemoteSdkException {
    DockerComposeServiceClient serviceClient = DockerComposeServiceClient.getInstance(dockerRuntime);
    AbstractServiceCmd<?> upCmd = serviceClient.upServicesCmd();

    String projectPath;
    {
      Project project = cmdData.getProject();
      projectPath = project != null ? project.getBasePath() : null;
    }
    if (projectPath != null) {
      // When the project has a base path, the Rails project there is prepared before the
      // environment starts.
      RubyDockerUtil.prepareRailsProjectToStart(projectPath);
    }

    // Changes the data's own port list in place, so later commands built from the same data also
    // publish the debugger ports.
    addDebugPorts(cmdData.getDebuggerPorts(), cmdData.getPorts());

    try {
      fillDockerParameters(upCmd, cmdData);
      upCmd.withDetached(true);
      // Refs carry the outcome out of the progress lambda, because exceptions thrown inside it
      // would not reach this method.
      Ref<ExecutionException> exception = new Ref<>(null);
      final Ref<ProcessOutput> outputRef = new Ref<>();
      // The progress task is cancellable, has no owning project, and blocks until up finishes;
      // invokeAndWait below runs it on the event dispatch thread and makes the calling thread wait
      // for it.
      Runnable upWithProgress = () -> ProgressManager.getInstance().runProcessWithProgressSynchronously(
        () -> {
          try {
            LOG.warn("Up the environment: " + upCmd.buildCommandLine().getCommandLineString());
            GeneralCommandLine upCommandLine = upCmd.buildCommandLine();
            ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
            KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(upCommandLine);
            CapturingProcessRunner runner = new CapturingProcessRunner(processHandler);
            // With an indicator, the command line is shown as progress text and
            // runProcess(indicator) lets the user cancel it; without one, the process simply runs
            // to completion.
            if (indicator != null) {
              final String commandLine = processHandler.getCommandLine();
              indicator.setText(commandLine);
              outputRef.set(runner.runProcess(indicator));
            }
            else {
              outputRef.set(runner.runProcess());
            }
          }
          catch (ExecutionException e) {
            LOG.warn("Fail to up the environment: " + e.getMessage());
            exception.set(e);
          }
          catch (IOException e) {
            // An IOException is wrapped, so the single rethrow below only has to handle
            // ExecutionException.
            exception.set(new ExecutionException(e));
          }
        },
        RubyDockerBundle.message("ruby.docker.compose.up.project"), true, null, null
      );
      ApplicationManager.getApplication().invokeAndWait(upWithProgress);
      // A non-zero exit code is only logged, and only in unit-test mode; success is decided by the
      // caller's next container lookup.
      if (ApplicationManager.getApplication().isUnitTestMode() && !outputRef.isNull() && outputRef.get().getExitCode() != 0) {
        LOG.warn("Command 'docker-compose up' failed stdout: " + outputRef.get().getStdout());
        LOG.warn("Command 'docker-compose up' failed stderr: " + outputRef.get().getStderr());
      }
      if (!exception.isNull()) {
        throw exception.get();
      }
    }
    catch (ExecutionException e) {
      throw new RemoteSdkException(RubyDockerBundle.message("dialog.message.up.docker.compose.failed"), e);
    }
  }

  /**
   * Runs docker compose down for the connection's compose files under a progress dialog that
   * cannot be cancelled, and waits for it to finish. On a non-zero exit, stdout and stderr are
   * logged. Only a failure to start or run the command is rethrown, wrapped in a
   * RemoteSdkException.
   */
  private static void downTheEnvironment(@Nullable Project project, @NotNull RubyDockerComposeProcessConnectionData data)
    throws RemoteSdkException {
    Ref<ExecutionException> exceptionRef = new Ref<>();
    Ref<ProcessOutput> outputRef = new Ref<>();
    Runnable commandExecution = () -> {
      try {
        // Compose file paths are kept as strings in the connection data and converted to Path
        // objects for the CLI builder.
        List<Path> composeFilePaths = ContainerUtil.map(data.getComposeFilePaths(), composeFilePath -> Path.of(composeFilePath));
        DockerComposeDownCliBuilder downCommandBuilder = DockerComposeCliUtil.buildDownCommand(data.getAccount())
                                                                             .withFiles(composeFilePaths);
        GeneralCommandLine commandLine = DockerComposeCliUtil.buildCommandLine(downCommandBuilder);

        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(commandLine);
        CapturingProcessRunner runner = new CapturingProcessRunner(processHandler);
        if (indicator != null) {
          indicator.setText(processHandler.getCommandLine());
          outputRef.set(runner.runProcess(indicator));
        }
        else {
          outputRef.set(runner.runProcess());
        }
      }
      catch (ExecutionException e) {
        exceptionRef.set(e);
      }
    };
    String title = RubyDockerBundle.message("ruby.docker.compose.down.project");
    ProgressManager.getInstance().runProcessWithProgressSynchronously(commandExecution, title, false, project);
    if (!outputRef.isNull() && outputRef.get().getExitCode() != 0) {
      LOG.warn("Command 'docker-compose down' failed stdout: " + outputRef.get().getStdout());
      LOG.warn("Command 'docker-compose down' failed stderr: " + outputRef.get().getStderr());
    }
    if (!exceptionRef.isNull()) {
      throw new RemoteSdkException(RubyDockerBundle.message("dialog.message.down.docker.compose.failed"), exceptionRef.get());
    }
  }

  /**
   * Adds each debugger forwarding as a compose port unless an equal port is already in the list.
   * For example, a (null, 1234, 1234) entry that is already present is not added twice. A null
   * list adds nothing.
   */
  private static void addDebugPorts(@Nullable List<PortForwarding> debuggerPorts, @NotNull List<DockerComposePort> dockerComposePorts) {
    if (debuggerPorts == null) return;

    for (PortForwarding port : debuggerPorts) {
      DockerComposePort dockerComposePort = new DockerComposePort(null, port.getLocalPort(), port.getRemotePort());
      if (!dockerComposePorts.contains(dockerComposePort)) {
        dockerComposePorts.add(dockerComposePort);
      }
    }
  }

  /**
   * Uses the connection-type switch to pull out the compose credentials. Only the compose case
   * sets the result, so SDK data for any other connection type leads to an
   * IllegalArgumentException.
   */
  public static @NotNull DockerComposeCredentialsHolder getDockerComposeCredentialsHolder(@NotNull RubyRemoteSdkAdditionalData commonCredentials) {
    final Ref<DockerComposeCredentialsHolder> result = Ref.create();
    commonCredentials.switchOnConnectionType(new DockerComposeCredentialsCase() {
      @Override
      public void process(DockerComposeCredentialsHolder credentials) {
        result.set(credentials);
      }
    });
    if (result.isNull()) {
      throw new IllegalArgumentException();
    }

    DockerComposeCredentialsHolder holder = result.get();
    return holder;
  }

  /**
   * Assembles execution data from the SDK settings. The volumes are project or module roots from
   * the runner path mappings, then custom volumes, then the gems volume mounted read-write. It
   * also sets the shared volume, the command type, the two debugger port forwardings and the debug
   * flag. The -T option is added unless a pseudo-terminal is requested and a run configuration is
   * given; with config null it is always added.
   */
  public static @NotNull RubyDockerComposeExecutionData buildExecutionData(@NotNull RubyCommandLine commandLine,
                                                                           @Nullable AbstractRubyRunConfiguration<?> config,
                                                                           @Nullable Module module,
                                                                           @NotNull RubyRemoteSdkAdditionalData sdkAdditionalData)
    throws IOException, ServerRuntimeException, RemoteSdkException {
    final RubyDockerComposeProcessConnectionData connectionData =
      new RubyDockerComposeProcessConnectionData(sdkAdditionalData, getDockerComposeCredentialsHolder(sdkAdditionalData));
    RubyCommandLineData data = commandLine.getCommandLineData();
    Project project = RModuleUtil.getInstance().getProject(module);
    VolumesBuilder volumesBinds = DockerProcessUtil.setupVolumesBinds(null, getContainerSettings(project, module,
                                                                                                 sdkAdditionalData.getRunnerMappings(
                                                                                                   module)));
    RubyDockerProcessUtil.addCustomVolumes(commandLine, volumesBinds);
    // Passing false means the gems volume is mounted writable, so gems can be installed into it.
    addRubyMineGemsVolume(volumesBinds, sdkAdditionalData, project, commandLine.getEnvironment(), connectionData, false);
    RubyDockerComposeExecutionData executionData = new RubyDockerComposeExecutionData(connectionData)
      .withProject(project)
      .withVolumeBindings(volumesBinds.build())
      .withSharedVolume(RubyDockerProcessUtil.getSharedVolume(
        RemoteDockerRuntime.create(connectionData.getAccount(), project)))
      .withCommandType(
        config == null
        ? RubyDockerSettings.getInstance().INTERNAL_COMMANDS_MODE
        : RubyDockerRunConfigurationSettings.getFrom(config).getDockerComposeCommandType())
      .withDebuggerPorts(List.of(
        PortForwarding.remoteToLocal("localhost", 1234, 1234),
        PortForwarding.localToRemote("localhost", RubyDockerDebugRunner.DEFAULT_DISPATCHER_PORT.first,
                                     RubyDockerDebugRunner.DEFAULT_DISPATCHER_PORT.second)))
      .withDebugMode(data != null && data.getUserData(RubyCommandLineData.DEBUG_GEM_HELPER_KEY) != null);
    return commandLine.isAllocatePty() && config != null ? executionData : executionData.withDockerCommandOptions(List.of("-T"));
  }

  /**
   * Mounts a named compose volume at /opt/.rubymine_gems, but only when the debugger setting
   * checked first is on. The volume is set up through the compose connection before it is bound.
   * An empty or null computed name skips the volume and only writes a debug log.
   */
  public static void addRubyMineGemsVolume(@NotNull VolumesBuilder volumesBinds,
                                           @NotNull RubyRemoteSdkAdditionalData sdkAdditionalData,
                                           @Nullable Project project,
                                           @NotNull Map<String, String> environment,
                                           @NotNull RubyDockerComposeProcessConnectionData connectionData,
                                           boolean isReadOnly) throws RemoteSdkException {
    if (!RubyDockerVolumeUtil.isUsingProprietaryDebaseDebuggerInDocker()) return;

    LOG.debug("Creating RM gems volume for sdk: ", sdkAdditionalData);
    String volumeName = RubyDockerVolumeUtil.computeRubyMineGemsVolumeName(sdkAdditionalData);
    if (StringUtil.isEmpty(volumeName)) {
      LOG.debug("Cannot create RM gems volume for sdk: ", sdkAdditionalData);
      return;
    }

    RubyDockerVolumeUtil.setupDockerComposeVolume(volumeName, "/opt/.rubymine_gems", project, environment, connectionData);
    volumesBinds.addBoundVolume("/opt/.rubymine_gems", volumeName, isReadOnly);
  }

  /**
   * Removes the gems volume of a compose SDK. Non-compose SDKs, the disabled debugger setting and
   * an empty volume name all return without doing anything. Removal runs on a pooled thread, so
   * the caller does not wait, and a failure is not reported back to the caller.
   */
  public static void removeRubyMineGemsVolume(@NotNull Sdk sdk, @Nullable Project project, @NotNull RubyDockerComposeProcessConnectionData data) {
    if (!RubyDockerComposeUtil.isRubyDockerComposeSDK(sdk)) return;

    if (!RubyDockerVolumeUtil.isUsingProprietaryDebaseDebuggerInDocker()) return;

    LOG.debug("Removing RM gems volume for sdk: ", sdk);
    String volumeName = RubyDockerVolumeUtil.computeRubyMineGemsVolumeName(RubyRemoteSdkAdditionalData.from(sdk));
    if (StringUtil.isEmpty(volumeName)) {
      LOG.debug("Cannot remove RM gems volume for sdk: ", sdk);
      return;
    }

    ApplicationManager.getApplication().executeOnPooledThread(() -> RubyDockerVolumeUtil.removeDockerComposeVolumes(volumeName, project, data, true));
  }

  /**
   * Installs or finds the debugger gem for a compose SDK, using /opt/.rubymine_gems for both path
   * arguments. A non-compose SDK is logged and rejected with IllegalArgumentException. In stateful
   * mode, when the gems are not all installed and current, the environment may be taken down
   * first, after the user agrees, if its container lacks the gems directory.
   */
  public static @Nullable RubyDebugIdeGemHelper.BackendDebugGemType getOrInstallDebugIdeGemForDockerCompose(@Nullable Module module, @NotNull Sdk sdk) throws ExecutionException {
    if (!RubyDockerComposeUtil.isRubyDockerComposeSDK(sdk)) {
      LOG.warn("Failed to install debugger gems, because provided SDK is not for Docker Compose: " + sdk);
      throw new IllegalArgumentException("Docker Compose SDK is expected, but got: " + sdk);
    }

    if (RubyDockerSettings.isStatefulExecution() && !RubyDebugIdeGemHelper.isAllDebuggerGemsInstalledAndUpToDate(module, sdk)) {
      // Here we know that we will have to reinstall the gems, which means that we need to down the environment.
      // If the environment is not up, down won't do anything.
      Project project = RModuleUtil.getInstance().getProject(module);
      RubyRemoteSdkAdditionalData sdkData = RubyRemoteSdkAdditionalData.notNullFrom(sdk);
      RubyDockerComposeProcessConnectionData connectionData =
        new RubyDockerComposeProcessConnectionData(sdkData, getDockerComposeCredentialsHolder(sdkData));

      RemoteDockerRuntime dockerRuntime;
      try {
        dockerRuntime = RemoteDockerRuntime.create(connectionData.getAccount(), project);
      }
      catch (ServerRuntimeException e) {
        // Runtime creation errors are turned into the remote SDK exception type before leaving the
        // method.
        throw DockerUtil.propagateRemoteSdkException(e);
      }
      downEnvironmentOnMissingRubyMineGemsVolume(project, connectionData, dockerRuntime);
    }

    return RubyDebugIdeGemHelper.getOrInstallDebugIdeGem(module,
                                                         sdk,
                                                         "/opt/.rubymine_gems",
                                                         false,
                                                         "/opt/.rubymine_gems",
                                                         true);
  }

  /**
   * Does nothing unless the debugger setting is on and a service container exists without
   * /opt/.rubymine_gems. In that case the user is asked on the event dispatch thread. Any answer
   * other than OK stops with an ExecutionException; OK takes the environment down, so the next up
   * recreates the container with the volume.
   */
  private static void downEnvironmentOnMissingRubyMineGemsVolume(@Nullable Project project, @NotNull RubyDockerComposeProcessConnectionData connectionData, @NotNull RemoteDockerRuntime dockerRuntime) throws ExecutionException {
    if (!RubyDockerVolumeUtil.isUsingProprietaryDebaseDebuggerInDocker()) return;

    DockerAgentContainer container = getServiceContainer(connectionData, dockerRuntime);
    if (container != null && !isRubyMineGemsDirectoryExists(container, dockerRuntime)) {
      int answer = RubyUIUtil.showYesNoDialogFromEDT(
        project,
        RubyDockerBundle.message("dialog.message.rm.gems.volume.missing"),
        RBundle.message("gems.debugger.alert.title"),
        Messages.getQuestionIcon());
      if (answer != Messages.OK) {
        throw new ExecutionException(RubyDockerBundle.message("dialog.message.debug.cannot.proceed.without.rm.gems.volume"));
      }

      downTheEnvironment(project, connectionData);
    }
  }

  private static boolean isRubyMineGemsDirectoryExists(@NotNull DockerAgentContainer container, @NotNull RemoteDockerRuntime dockerRuntime)
    throws RemoteSdkException {
    // Checks for the same path that addRubyMineGemsVolume mounts and
    // getOrInstallDebugIdeGemForDockerCompose installs into.
    return isPathExistsInContainer(container, dockerRuntime, "/opt/.rubymine_gems");
  }

  private static boolean isHelpersDirectoryExists(@NotNull DockerAgentContainer container, @NotNull RemoteDockerRuntime dockerRuntime)
    throws RemoteSdkException {
    // Forward slashes are written out here because this path is inside the container and does not
    // depend on the host separator.
    return isPathExistsInContainer(container, dockerRuntime, OPT_PATH + "/.rubymine_helpers/rb");
  }

  /**
   * Runs ls on the path inside the container and treats exit code 0 as present; any other exit
   * code counts as absent. I/O and server errors are converted to the remote SDK exception type
   * rather than returned as false.
   */
  private static boolean isPathExistsInContainer(@NotNull DockerAgentContainer container, @NotNull RemoteDockerRuntime dockerRuntime, @NotNull String path) throws RemoteSdkException {
    try {
      RemoteDockerApplicationRuntime containerRuntime = RemoteDockerApplicationRuntime.create(dockerRuntime, container);
      ProcessOutput output = containerRuntime.exec("ls", path);

      return output.getExitCode() == 0;
    }
    catch (IOException | ServerRuntimeException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
  }

  /**
   * Lets each public start method choose the handler class; build receives the finished docker
   * command line and the command type, and is where the process is started.
   */
  private interface MyProcessHandlerBuilder {
    @NotNull
    KillableColoredProcessHandler build(@NotNull GeneralCommandLine dockerCommandLine, @NotNull RubyDockerComposeCommandType type)
      throws ExecutionException;
  }
}
