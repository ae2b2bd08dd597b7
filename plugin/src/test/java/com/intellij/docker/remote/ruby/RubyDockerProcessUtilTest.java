package com.intellij.docker.remote.ruby;

import com.intellij.docker.DockerTestEngine;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RubyDockerProcessUtilTest {
  @Test
  void aDockerSdkRunsRubyInAContainerAndGivesItsOutputAndExitCode() throws Exception {
    try (DockerTestEngine engine = new DockerTestEngine("ruby:3.3")) {
      engine.addContainer(RubyDockerProcessUtil.RUBYMINE_HELPERS_IMAGE_REPOSITORY + "_0", RubyDockerProcessUtil.RUBYMINE_HELPERS_IMAGE_REPOSITORY + ":0", Map.of());
      engine.outputs.put("ruby:3.3", "ruby 3.3.0 (2023-12-25 revision 5124f9ac75) [x86_64-linux]\n");
      engine.exitCodes.put("ruby:3.3", 3);
      DockerCredentialsHolder credentials = new DockerCredentialsHolder();
      credentials.setAccount(engine.server());
      credentials.setImageName("ruby:3.3");
      RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/local/bin/ruby");
      data.setCredentials(DockerCredentialsType.getInstance().getCredentialsKey(), credentials);

      DockerExecProcess process = RubyDockerProcessUtil.createDockerProcess(
        null, new PathMappingSettings(), new RubyDockerProcessConnectionData(data, credentials),
        new GeneralCommandLine("/usr/local/bin/ruby", "-v"));
      assertEquals("ruby 3.3.0 (2023-12-25 revision 5124f9ac75) [x86_64-linux]\n",
                   new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      assertEquals("[\"/usr/local/bin/ruby\",\"-v\"]", engine.containers.values().stream()
        .filter(container -> "ruby:3.3".equals(container.path("Image").asText())).findFirst().orElseThrow().get("Cmd").toString());
      assertEquals(3, process.waitFor());
      // the container is removed once its process has ended
      assertEquals(1, engine.containers.size());
    }
  }
}
