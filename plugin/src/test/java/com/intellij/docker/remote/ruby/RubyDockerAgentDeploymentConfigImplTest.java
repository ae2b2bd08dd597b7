/*
 * Checks how a Ruby deployment config rewrites a local command for a container, and that a gems
 * transfer against a Docker server nobody answers fails with an SDK exception carrying the
 * connection error.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerEngineConnectionTest;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RubyDockerAgentDeploymentConfigImplTest {
  @Test
  void containerCommandUsesContainerPaths() {
    PathMappingSettings mappings = new PathMappingSettings();
    // Maps the local project directory onto its path inside the container.
    mappings.addMapping("/home/me/app", "/opt/project");
    GeneralCommandLine commandLine = new GeneralCommandLine(List.of("ruby", "/home/me/app/bin/run.rb", "-v"));
    commandLine.setWorkDirectory("/opt/project");

    RubyDockerAgentDeploymentConfigImpl config = new RubyDockerAgentDeploymentConfigImpl("ruby:3.2", new DockerVolumeBinding[0]);
    // The first argument is replaced by the given interpreter and the script path is moved under
    // the mapping: /home/me/app/bin/run.rb becomes /opt/project/bin/run.rb, while "-v" is left as
    // is.
    config.setupRemoteCommandLine(mappings, commandLine, "/usr/local/bin/ruby");
    assertEquals(List.of("/usr/local/bin/ruby", "/opt/project/bin/run.rb", "-v"), Arrays.asList(config.getCommand()));
    // The work directory is already a container path and is kept.
    assertEquals("/opt/project", config.getWorkingDir());
  }

  @Test
  void gemsDownloadFailsWithTheSdkErrorWhenNoEngineAnswers() throws Exception {
    // Points at a server where no engine listens.
    DockerCloudConfiguration server = DockerEngineConnectionTest.unreachableServer();
    // Only the account and the image are supplied.
    DockerCredentialsHolder credentials = new DockerCredentialsHolder() {
      @Override
      public DockerCloudConfiguration getAccount() {
        return server;
      }

      @Override
      public String getImageName() {
        return "ruby:3.2";
      }
    };
    RubyDockerRemoteTransfer transfer = new RubyDockerRemoteTransfer(
      null, new RubyDockerProcessConnectionData(new RubyRemoteSdkAdditionalData("/usr/local/bin/ruby"), credentials));
    // The transfer must report the refused connection wrapped as a RemoteSdkException.
    RemoteSdkException e = assertThrows(RemoteSdkException.class, () -> transfer.updateLocalGemsCopy(
      List.of(new PathMappingSettings.PathMapping("/tmp/gems", "/usr/local/bundle"))));
    assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
  }
}
