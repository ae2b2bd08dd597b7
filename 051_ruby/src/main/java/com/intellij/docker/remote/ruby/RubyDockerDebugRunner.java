/*
 * Debug runner for Ruby run configurations whose SDK is a plain Docker SDK, reusing the Docker
 * Compose debug runner's flow but starting a single container. canRun accepts the debug executor
 * only. startRemoteProcess builds the command line and attaches the debugger and dispatcher port
 * forwardings to it as command-line data. It then starts the container process through
 * RubyDockerProcessUtil and stores the started handler on the environment.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.ruby.compose.RubyDockerComposeDebugRunner;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.remote.RemoteSdkException;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.rails.run.configuration.server.RailsServerRunConfiguration;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.ruby.run.PortForwarding;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RubyCommandLineData;

public class RubyDockerDebugRunner extends RubyDockerComposeDebugRunner {
  @Override
  @NotNull
  public String getRunnerId() {
    return "RubyDockerDebugRunner";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Only the debug executor with a Ruby run configuration qualifies, and the Docker SDK check on
    // its SDK makes the final decision.
    if (DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof AbstractRubyRunConfiguration) {
      final Sdk sdk = ((AbstractRubyRunConfiguration)profile).getSdk();
      return RubyDockerUtil.isRubyDockerSDK(sdk);
    }
    return false;
  }

  @Override
  protected void startRemoteProcess(@NotNull ExecutionEnvironment env) throws RemoteSdkException {
    // The cast relies on canRun having accepted only AbstractRubyRunConfiguration profiles.
    AbstractRubyRunConfiguration runConfiguration = (AbstractRubyRunConfiguration)env.getRunProfile();
    final RubyRemoteSdkAdditionalData data = getSdkAdditionalData(runConfiguration);
    final GeneralCommandLine commandLine = buildCommandLine(runConfiguration);

    // Rails server configurations need an extra preparation step before the container is started.
    if (runConfiguration instanceof RailsServerRunConfiguration) {
      RubyDockerUtil.prepareRailsProjectToStart();
    }

    DockerCredentialsHolder credentialsHolder = DockerProcessUtil.getDockerCredentialsHolder(data);
    RubyDockerProcessConnectionData connectionData = new RubyDockerProcessConnectionData(data, credentialsHolder);

    // The debug port is forwarded to the same number on both sides, while the dispatcher pair
    // passes its first and second halves as the two ports.
    Collection<PortForwarding> portForwardings = new ArrayList<>();
    portForwardings.add(PortForwarding.localToRemote("localhost", DEFAULT_DEBUG_PORT, DEFAULT_DEBUG_PORT));
    portForwardings.add(PortForwarding.localToRemote("localhost", DEFAULT_DISPATCHER_PORT.first, DEFAULT_DISPATCHER_PORT.second));
    // Existing command-line data is reused so other data stored on it survives; new data is
    // created only when none is attached.
    RubyCommandLineData rubyCommandLineData = commandLine.getUserData(RubyCommandLine.COMMAND_LINE_DATA_KEY);
    if (rubyCommandLineData == null) {
      rubyCommandLineData = new RubyCommandLineData();
    }
    rubyCommandLineData.putUserData(RubyCommandLineData.PORT_FORWARDING_KEY, portForwardings);
    // Writing the data back is what lets createDockerProcess find the forwardings and turn them
    // into container port bindings.
    commandLine.putUserData(RubyCommandLine.COMMAND_LINE_DATA_KEY, rubyCommandLineData);

    ProcessHandler processHandler =
      RubyDockerProcessUtil.startDockerProcess(env.getProject(), connectionData, commandLine,
                                               data.getPathMappings());
    // Starts notifying listeners of process events before the handler is made available.
    processHandler.startNotify();
    // The handler is stored under DOCKER_PROCESS_HANDLER_KEY, so code holding the same environment
    // can reach the running process.
    env.putUserData(DOCKER_PROCESS_HANDLER_KEY, processHandler);
  }
}
