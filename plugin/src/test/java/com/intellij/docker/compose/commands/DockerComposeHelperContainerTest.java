/*
 * Checks that the compose up and run commands run docker-compose inside a helper container
 * deployed through a DockerAgent. The agent lambda records each deployment config in myDeployed
 * and returns a proxy deployment that does nothing. The runtime hands out that agent and runs
 * agent tasks inline, so a test can read myDeployed.get(0) right after exec. The recorded config
 * is then checked for its compose arguments, working directory, socket binding and environment.
 * The last test drives ComposeServiceRunCmdExec directly to check which fields it requires.
 */
package com.intellij.docker.compose.commands;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentDeployment;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.compose.DockerComposeClient;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmdExec;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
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
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class DockerComposeHelperContainerTest {
  @TempDir Path myDir;
  /**
   * Filled by myAgent in deployment order; each test inspects only its first entry.
   */
  private final List<DockerAgentDeploymentConfigImpl> myDeployed = new ArrayList<>();

  /** An agent that records what it is asked to deploy. */
  private final DockerAgent myAgent = (config, loggingHandler, pathMapper) -> {
    myDeployed.add((DockerAgentDeploymentConfigImpl)config);
    // The dynamic proxy answers every method with null, so the deployment is only recorded and
    // does no work.
    return (DockerAgentDeployment)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DockerAgentDeployment.class},
                                                         (proxy, method, args) -> null);
  };

  private final RemoteDockerRuntime myRuntime = new RemoteDockerRuntime() {
    @Override public Project getProject() { return null; }
    @Override public DockerCloudConfiguration getAccount() { return new DockerCloudConfiguration(); }
    @Override public DockerAgent getAgent() { return myAgent; }
    // The task runs at once on the calling thread, so the deployment is recorded before exec
    // returns.
    @Override public <T> T executeAgentTask(Computable<T> task) { return task.compute(); }
    @Override public RemoteDockerApplicationRuntime findContainerByName(String containerName) { return null; }
    @Override public void pullImage(String imageTag) { }
  };

  @Test
  void upRunsDockerComposeDetachedInAHelperContainerWithTheSocketBound() throws Exception {
    // The files hold minimal content; the tests only check how their paths show up on the helper's
    // command line.
    Path compose = Files.writeString(myDir.resolve("docker-compose.yml"), "web: {image: ruby}\n");
    Path override = Files.writeString(myDir.resolve("override.yml"), "web: {image: ruby}\n");
    new CreateContainerUpCmd(myRuntime).withConfigurationFiles(List.of(compose, override)).withEnvs(Map.of("PATH", "/opt/bin")).exec();

    DockerAgentDeploymentConfigImpl config = myDeployed.get(0);
    // Each configuration file becomes a "-f path" pair in the order given, followed by "up -d" to
    // run detached.
    assertEquals(List.of("-f", compose.toString(), "-f", override.toString(), "up", "-d"), Arrays.asList(config.getCommand()));
    assertEquals(myDir.toString(), config.getWorkingDir());
    // Only the Docker socket is bound, which lets compose inside the helper talk to the host's
    // daemon.
    assertEquals(List.of("/var/run/docker.sock"),
                 Arrays.stream(config.getVolumeBindings()).map(DockerVolumeBinding::getHostPath).collect(Collectors.toList()));
    // toMap throws on a duplicate key, so this also checks that each variable appears only once.
    Map<String, String> envs = Arrays.stream(config.getEnvVars()).collect(Collectors.toMap(DockerEnvVar::getName, DockerEnvVar::getValue));
    // The container's own PATH is kept after the given one.
    assertEquals(Map.of("PATH", "/opt/bin:$PATH", "JETBRAINS_ASK_IDE_TO_START_CONTAINERS", "Yes"), envs);
  }

  @Test
  void runStartsOneServiceWithoutDependencies() throws Exception {
    Path compose = Files.writeString(myDir.resolve("docker-compose.yml"), "web: {image: ruby}\n");
    // A run command lists "-f" pairs, then "run -d --no-deps", then the service and its command
    // words.
    new CreateContainerRunCmd(myRuntime).withConfigurationFiles(List.of(compose)).withServiceName("web")
      .withServiceCmd("rake", "test").exec();
    assertEquals(List.of("-f", compose.toString(), "run", "-d", "--no-deps", "web", "rake", "test"),
                 Arrays.asList(myDeployed.get(0).getCommand()));
    // When no environment is given, the env vars stay null rather than becoming an empty array.
    assertNull(myDeployed.get(0).getEnvVars());

    // An empty list of configuration files is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new CreateContainerRunCmd(myRuntime).withConfigurationFiles(List.of()).exec());
  }

  @Test
  void serviceCommandsNeedConfigurationAndServiceName() {
    DockerComposeClient client = new DockerComposeClient(myRuntime);
    ComposeServiceRunCmdExec exec = new ComposeServiceRunCmdExec(client);
    // Given only a service name, the run fails on the missing configuration path; given only a
    // path, it fails on the missing service name.
    assertEquals("Compose configuration path must be defined",
                 assertThrows(IllegalArgumentException.class, () -> exec.exec(new ComposeServiceRunCmd().withServiceName("web"))).getMessage());
    assertEquals("Compose service name must be defined",
                 assertThrows(IllegalArgumentException.class,
                              () -> exec.exec(new ComposeServiceRunCmd().withConfigurationPath(List.of(myDir.toString())))).getMessage());
  }
}
