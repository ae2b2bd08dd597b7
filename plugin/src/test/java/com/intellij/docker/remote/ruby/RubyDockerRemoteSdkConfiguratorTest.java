/*
 * Checks that the registered Ruby SDK configurator accepts data holding Docker credentials and
 * that the SDK's runner then tries to start the process on that Docker server, failing with the
 * connection error when none answers.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.DockerEngineConnectionTest;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.execution.ExecutionException;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkConfigurator;
import org.jetbrains.plugins.ruby.ruby.run.AbstractRunner;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RubyDockerRemoteSdkConfiguratorTest {
  @Test
  void aDockerSdkStartsItsProcessesOnItsDockerServer() throws Exception {
    DockerCredentialsHolder credentials = new DockerCredentialsHolder();
    credentials.setAccount(DockerEngineConnectionTest.unreachableServer());
    credentials.setImageName("ruby:3.3");
    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/local/bin/ruby");
    // The Docker credentials key is what makes the configurator accept this data.
    data.setCredentials(DockerCredentialsType.getInstance().getCredentialsKey(), credentials);

    // The configurator is the registered extension instance.
    assertTrue(RubyRemoteSdkConfigurator.EP_NAME.findExtensionOrFail(RubyDockerRemoteSdkConfigurator.class).supports(data));
    // The SDK's runner (through the remote interpreter manager) starts the process in a container: no engine listens here.
    AbstractRunner runner = assertInstanceOf(AbstractRunner.class, data.getRunner(null));
    RubyCommandLine commandLine = new RubyCommandLine();
    commandLine.setExePath("/usr/local/bin/ruby");
    // Creating the handler already contacts the server, so the refused connection surfaces as an
    // ExecutionException.
    ExecutionException error = assertThrows(ExecutionException.class, () -> runner.createProcessHandler(commandLine, null, false));
    assertTrue(error.getMessage().contains("Connection refused"), error.getMessage());
  }
}
