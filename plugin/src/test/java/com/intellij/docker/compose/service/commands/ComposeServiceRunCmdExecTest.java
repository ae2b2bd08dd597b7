/*
 * Runs ComposeServiceRunCmdExec end to end against a stub agent and checks the command line of the
 * helper container. The agent records each deployment config and returns a proxy deployment. On
 * attach it reports the output as ended at once, and waitForExit returns 0. The runtime runs agent
 * tasks inline. Because the helper prints no container name, exec ends with IllegalStateException.
 * The test then reads the recorded command and checks the folder's files, the generated override
 * file and the run arguments.
 */
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentDeployment;
import com.intellij.docker.compose.DockerComposeClient;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerCloudLoggingHandler;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ComposeServiceRunCmdExecTest {
  @TempDir Path myDir;

  @Test
  void runUsesTheFolderFilesPlusTheGeneratedOverrideLastAndStartsOnlyTheService() throws Exception {
    Path compose = Files.writeString(myDir.resolve("docker-compose.yml"), "web: {image: ruby}\n");
    Path override = Files.writeString(myDir.resolve("docker-compose.override.yml"), "web: {image: ruby}\n");
    List<DockerAgentDeploymentConfigImpl> deployed = new ArrayList<>();
    // Collects each deployment config so it can be inspected after exec fails.
    DockerAgent agent = (config, loggingHandler, pathMapper) -> {
      deployed.add((DockerAgentDeploymentConfigImpl)config);
      // a container that prints nothing and ends at once
      return (DockerAgentDeployment)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DockerAgentDeployment.class},
                                                           (proxy, method, args) -> switch (method.getName()) {
                                                             case "attach" -> {
                                                               ((RemoteDockerCloudLoggingHandler)args[0]).terminated();
                                                               yield null;
                                                             }
                                                             // Exit code 0 reports a normal end.
                                                             case "waitForExit" -> 0;
                                                             default -> null;
                                                           });
    };
    RemoteDockerRuntime runtime = new RemoteDockerRuntime() {
      @Override public Project getProject() { return null; }
      @Override public DockerCloudConfiguration getAccount() { return new DockerCloudConfiguration(); }
      @Override public DockerAgent getAgent() { return agent; }
      // Runs the task inline on the calling thread, so the deployment is recorded before exec
      // throws.
      @Override public <T> T executeAgentTask(Computable<T> task) { return task.compute(); }
      @Override public RemoteDockerApplicationRuntime findContainerByName(String containerName) { return null; }
      @Override public void pullImage(String imageTag) { }
    };
    DockerComposeClient client = new DockerComposeClient(runtime);

    // The helper container's compose printed no container name, so the run stops once it has ended.
    assertThrows(IllegalStateException.class, () -> new ComposeServiceRunCmdExec(client).exec(
      new ComposeServiceRunCmd().withConfigurationPath(List.of(myDir.toString())).withServiceName("web").withCommand("rake", "test")));

    // Layout: indices 0–4 are "-f", compose, "-f", override, "-f"; index 5 is the generated
    // override's path; indices 6 onward are "run -d --no-deps web rake test".
    List<String> command = Arrays.asList(deployed.get(0).getCommand());
    assertEquals(List.of("-f", compose.toString(), "-f", override.toString(), "-f"), command.subList(0, 5));
    assertTrue(Files.isRegularFile(Path.of(command.get(5))), "the generated override is written before compose starts");
    assertEquals(List.of("run", "-d", "--no-deps", "web", "rake", "test"), command.subList(6, command.size()));
  }
}
