package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerEngineConnectionTest;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RubyDockerComposeProcessUtilTest {
  @Test
  void workDirectoryIsMappedIntoTheContainerBeforeTheServiceStarts() throws Exception {
    DockerCloudConfiguration server = DockerEngineConnectionTest.unreachableServer();
    DockerComposeCredentialsHolder credentials = new DockerComposeCredentialsHolder() {
      @Override
      public DockerCloudConfiguration getAccount() {
        return server;
      }

      @Override
      public List<String> getComposeFilePaths() {
        return List.of("/home/me/app/docker-compose.yml");
      }

      @Override
      public String getComposeServiceName() {
        return "web";
      }
    };
    RubyDockerComposeProcessConnectionData data =
      new RubyDockerComposeProcessConnectionData(new RubyRemoteSdkAdditionalData("/usr/local/bin/ruby"), credentials);
    PathMappingSettings mappings = new PathMappingSettings();
    mappings.addMapping("/home/me/app", "/opt/project");
    GeneralCommandLine commandLine = new GeneralCommandLine(List.of("ruby", "/home/me/app/bin/run.rb"));
    commandLine.setWorkDirectory("/home/me/app/lib");

    // No Docker engine listens there: the start reaches docker-java once the command is prepared and fails with its error.
    RemoteSdkException e = assertThrows(RemoteSdkException.class, () -> RubyDockerComposeProcessUtil.startDockerComposeProcess(
      null, data, commandLine, mappings, Map.of(1234, 1234)));
    assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
    assertEquals("/opt/project/lib", commandLine.getWorkDirectory().getPath());
  }
}
