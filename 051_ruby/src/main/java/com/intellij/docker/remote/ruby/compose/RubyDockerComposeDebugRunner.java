/*
 * Debug runner for Ruby run configurations whose SDK uses Docker Compose credentials. Before the
 * debugger attaches, startRemoteProcess builds an rdebug-ide command line, starts it through
 * Docker Compose with fixed port mappings, and stores the process handler in the execution
 * environment. The remote debug parameters point at localhost on the mapped ports, with path roots
 * taken from the default container's first volume binding. The stored handler is destroyed when
 * execution fails in doExecute or when the debug process terminates.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.ruby.RubyDockerUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.xdebugger.XDebugSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.rails.run.configuration.server.RailsServerRunConfiguration;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.ruby.debugger.RubyProcessDispatcher;
import org.jetbrains.plugins.ruby.ruby.debugger.RubyRemoteDebugRunner;
import org.jetbrains.plugins.ruby.ruby.debugger.impl.RubyDebugProcess;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfigurationWithScriptPath;
import org.jetbrains.plugins.ruby.ruby.run.configuration.remote.RubyRemoteDebugConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.remote.RubyRemoteDebugConfigurationParams;
import org.rubyforge.debugcommons.RubyDebuggerProxy;

public class RubyDockerComposeDebugRunner extends RubyRemoteDebugRunner {
  private static final Logger LOG = Logger.getInstance(RubyDockerComposeDebugRunner.class.getName());

  /**
   * Key under which startRemoteProcess stores the Compose process handler; doExecute and
   * createRubyDebugProcess read it back to destroy that process.
   */
  protected static final Key<ProcessHandler> DOCKER_PROCESS_HANDLER_KEY = Key.create("DOCKER_PROCESS_HANDLER");

  /**
   * Container directory used as the command's working directory.
   */
  public static final String WORKING_PROJECT = "/opt/project";
  /**
   * Milliseconds slept before the debugger connects.
   */
  public static final int DEBUGGER_START_TIME = 1000;
  /**
   * first is the dispatcher port passed to rdebug-ide; second is the dispatcher port the local
   * debugger is configured with; the pair is also entered in the Compose port map.
   */
  protected static Pair<Integer, Integer> DEFAULT_DISPATCHER_PORT = Pair.create(26166, 26168);
  /**
   * Used unchanged on both sides of the port map and by the local debugger.
   */
  protected static int DEFAULT_DEBUG_PORT = 1234;

  @Override
  @NotNull
  public String getRunnerId() {
    return "RubyDockerComposeDebugRunner";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Only the Debug executor and Ruby run configurations qualify; here the connection type is
    // checked with instanceof, unlike the exact class comparison in RubyDockerUtil.
    if (DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof AbstractRubyRunConfiguration) {
      final Sdk sdk = ((AbstractRubyRunConfiguration)profile).getSdk();
      if (sdk != null) {
        SdkAdditionalData sdkAdditionalData = sdk.getSdkAdditionalData();
        if (sdkAdditionalData instanceof RemoteSdkAdditionalData) {
          return ((RemoteSdkAdditionalData)sdkAdditionalData).getRemoteConnectionType() instanceof DockerComposeCredentialsType;
        }
      }
    }
    return false;
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final RunProfileState state, @NotNull ExecutionEnvironment env) throws ExecutionException {
    try {
      // On any failure the Compose process started earlier is destroyed so it does not outlive the
      // failed launch, then the throwable is rethrown.
      return super.doExecute(state, env);
    }
    catch (Throwable throwable) {
      ProcessHandler processHandler = env.getUserData(DOCKER_PROCESS_HANDLER_KEY);
      destroyDockerProcess(processHandler);
      throw throwable;
    }
  }

  /**
   * Null is tolerated for when no process was stored; destroy errors are logged rather than
   * thrown, so the caller's original exception still propagates.
   */
  private static void destroyDockerProcess(ProcessHandler processHandler) {
    if (processHandler != null) {
      // destroying the docker process
      try {
        processHandler.destroyProcess();
      }
      catch (Exception e1) {
        LOG.error(e1);
      }
    }
  }

  @Override
  protected void startRemoteProcess(@NotNull ExecutionEnvironment env) throws RemoteSdkException {
    AbstractRubyRunConfiguration runConfiguration = (AbstractRubyRunConfiguration)env.getRunProfile();
    final RubyRemoteSdkAdditionalData data = getSdkAdditionalData(runConfiguration);
    final GeneralCommandLine commandLine = buildCommandLine(runConfiguration);

    // Rails server runs first delete the stale server PID file.
    if (runConfiguration instanceof RailsServerRunConfiguration) {
      RubyDockerUtil.prepareRailsProjectToStart();
    }

    DockerComposeCredentialsHolder credentialsHolder = RubyDockerComposeProcessUtil.getDockerComposeCredentialsHolder(data);
    RubyDockerComposeProcessConnectionData connectionData = new RubyDockerComposeProcessConnectionData(data, credentialsHolder);

    // Example: the map holds 1234→1234 and 26166→26168.
    Map<Integer, Integer> ports = new HashMap<>();
    ports.put(DEFAULT_DEBUG_PORT, DEFAULT_DEBUG_PORT);
    ports.put(DEFAULT_DISPATCHER_PORT.first, DEFAULT_DISPATCHER_PORT.second);

    ProcessHandler dockerComposeProcessHandler = RubyDockerComposeProcessUtil.startDockerComposeProcess(env.getProject(), connectionData,
                                                                                                        commandLine, data.getPathMappings(),
                                                                                                        ports);
    // Begins the process and its event notification before the handler is stored for later
    // cleanup.
    dockerComposeProcessHandler.startNotify();

    env.putUserData(DOCKER_PROCESS_HANDLER_KEY, dockerComposeProcessHandler);
  }

  @NotNull
  protected static GeneralCommandLine buildCommandLine(AbstractRubyRunConfiguration runConfiguration) {
    List<String> commands = new ArrayList<>();

    commands.add("rdebug-ide");
    commands.add("--port");
    commands.add(String.valueOf(DEFAULT_DEBUG_PORT));
    commands.add("--dispatcher-port");
    commands.add(String.valueOf(DEFAULT_DISPATCHER_PORT.first));
    commands.add("--host");
    // Binding to all interfaces lets connections reach the debugger from outside the container.
    commands.add("0.0.0.0");
    // Everything after -- is the program rdebug-ide runs, not its own options.
    commands.add("--");

    if (runConfiguration instanceof AbstractRubyRunConfigurationWithScriptPath) {
      commands.add(((AbstractRubyRunConfigurationWithScriptPath)runConfiguration).getScriptPath());
      // The argument string is split as a parameter list, so quoted groups stay together.
      commands.addAll(ParametersListUtil.parse(((AbstractRubyRunConfigurationWithScriptPath)runConfiguration).getScriptArgs()));
    }
    else if (runConfiguration instanceof RailsServerRunConfiguration) {
      // Rails servers run bin/rails s bound to all interfaces with the configuration's port and
      // environment.
      commands.add("bin/rails");
      commands.add("s");
      commands.add("-b");
      commands.add("0.0.0.0");

      commands.add("-p");
      commands.add(((RailsServerRunConfiguration)runConfiguration).getPort());

      commands.add("-e");
      commands.add(((RailsServerRunConfiguration)runConfiguration).getRailsEnvironmentType());
    }
    else {
      // Any other configuration type cannot be debugged here.
      throw new UnsupportedOperationException("Unsupported run configuration");
    }

    GeneralCommandLine result = new GeneralCommandLine(commands);
    result.setWorkDirectory(WORKING_PROJECT);
    return result;
  }

  @Override
  protected void runBeforeTask(@NotNull ExecutionEnvironment env)
    throws RemoteSdkException {
    LOG.debug("Starting container");
    // The container is started as the before task, ahead of the debugger connection.
    startRemoteProcess(env);
  }

  @Override
  @NotNull
  protected RubyRemoteDebugConfigurationParams getRemoteDebugConfigurationParams(@NotNull ExecutionEnvironment env) {

    AbstractRubyRunConfiguration runConfiguration = (AbstractRubyRunConfiguration)env.getRunProfile();
    RubyRemoteDebugConfigurationParams result = new RubyRemoteDebugConfiguration(env.getProject(), runConfiguration.getFactory());

    // The local debugger reaches the container through localhost via the Compose port mappings.
    result.setRemoteHost("localhost");
    result.setPort(DEFAULT_DEBUG_PORT);
    result.setDispatcherPort(DEFAULT_DISPATCHER_PORT.second);

    DockerContainerSettings containerSettings = DockerContainerSettings.defaultSettings(env.getProject());
    // Only the first volume binding is used; an empty binding list makes get(0) throw.
    DockerVolumeBindingImpl binding = (DockerVolumeBindingImpl)containerSettings.getVolumeBindings().get(0);

    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("docker: using mapping '%s' -> '%s'", binding.getHostPath(), binding.getContainerPath()));
    }

    // Local and remote roots let breakpoint paths be translated between host and container.
    result.setLocalRoot(binding.getHostPath());

    result.setRemoteRoot(binding.getContainerPath());

    return result;
  }

  @NotNull
  protected RubyDebugProcess createRubyDebugProcess(@NotNull XDebugSession session,
                                                    @NotNull RunProfileState state,
                                                    RubyDebuggerProxy debuggerProxy,
                                                    int startTimeOut,
                                                    RubyRemoteDebugConfigurationParams configuration,
                                                    @NotNull ExecutionEnvironment env,
                                                    RubyProcessDispatcher processDispatcher) {
    RubyDebugProcess result = super.createRubyDebugProcess(session, state, debuggerProxy, startTimeOut, configuration, env, processDispatcher);

    ProcessHandler processHandler = env.getUserData(DOCKER_PROCESS_HANDLER_KEY);
    // startRemoteProcess must have run in this environment before the debug process is created.
    assert processHandler != null;
    // destroy the docker process once the debug process has terminated
    result.getProcessHandler().addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(ProcessEvent event) {
        destroyDockerProcess(processHandler);
      }
    });

    return result;
  }

  @Override
  protected void beforeDebuggerConnects() {
    // give the debugger time to start before connecting to it
    try {
      // Fixed one-second wait; an interrupt just ends the wait early.
      Thread.sleep(DEBUGGER_START_TIME);
    }
    catch (InterruptedException ignored) {}
  }

  @NotNull
  protected static RubyRemoteSdkAdditionalData getSdkAdditionalData(AbstractRubyRunConfiguration runConfiguration) {
    // Casts without checking; the SDK must be a Ruby remote SDK, and a null SDK fails here.
    RubyRemoteSdkAdditionalData data = (RubyRemoteSdkAdditionalData)runConfiguration.getSdk().getSdkAdditionalData();
    assert data != null;
    return data;
  }
}
